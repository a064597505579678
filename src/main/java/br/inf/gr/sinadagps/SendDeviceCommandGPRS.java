/*
 * Offers two actions for one device, engine stop and engine resume, sent to the server as commands
 * over the web service. On creation it asks the server for the command types available to the
 * device and hides both buttons when fewer than two come back. Each button posts a Command with
 * its fixed type; on a successful reply it shows a toast, plays a matching sound and closes the
 * dialog. Type names map to localized labels through a static map, falling back to the raw type,
 * and an adapter wraps them for list display.
 */
package br.inf.gr.sinadagps;

import android.app.DialogFragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.inf.gr.sinadagps.Model.Command;
import br.inf.gr.sinadagps.Model.CommandType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class SendDeviceCommandGPRS extends DialogFragment {

    /**
     * Argument key under which the device id is passed, as a string that must parse as a long.
     */
    public static final String EXTRA_DEVICE_ID = "deviceID";
    private View bloqueio, desbloqueio;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_device_command_gprs, container, false);
        bloqueio = view.findViewById(R.id.imageButtonStop);
        desbloqueio = view.findViewById(R.id.imageButtonResume);

        // Long.parseLong throws if the argument is missing or not numeric, so callers must pass a
        // decimal id under EXTRA_DEVICE_ID.
        final long deviceId = Long.parseLong(getArguments().getString(EXTRA_DEVICE_ID));


        WebService service = ((MainApplication) getActivity().getApplication()).getService();
        // WebServiceCallback handles network failures and non-2xx replies, so this body runs only
        // for a successful response.
        service.getCommandTypes(deviceId).enqueue(new WebServiceCallback<List<CommandType>>(getActivity()) {
            @Override
            public void onSuccess(Response<List<CommandType>> response) {
                // The list is rebuilt on each successful reply; each entry keeps the raw type for
                // the server and a label for display.
                commandTypeDataHolders = new ArrayList<>();

                for(CommandType commandType : response.body()) {
                    String type = commandType.getType();
                    String l10nTypeString = getL10nString(type);
                    commandTypeDataHolders.add(new CommandTypeDataHolder(commandType.getType(), l10nTypeString));
                }

                // Only the count is checked, not which types arrived, and until this reply comes
                // back the buttons stay visible and clickable.
                if(commandTypeDataHolders.size() < 2){
                    bloqueio.setVisibility(View.INVISIBLE);
                    desbloqueio.setVisibility(View.INVISIBLE);
                }

            }
        });

        desbloqueio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Command command = new Command();
                command.setDeviceId(deviceId);
                // The type string is also the key used in l10nMapping.
                command.setType("engineResume");

                WebService service = ((MainApplication) getActivity().getApplication()).getService();
                service.sendCommand(command).enqueue(new WebServiceCallback<Command>(getActivity()) {
                    @Override
                    public void onSuccess(Response<Command> response) {
                        Toast.makeText(v.getContext(), "Comando DESBLOQUEIO Enviado por GPRS", Toast.LENGTH_LONG).show();

                        // Any exception while creating or starting playback is printed and
                        // skipped, so the dialog still closes.
                        try {
                            MediaPlayer mediaPlayer = MediaPlayer.create(v.getContext().getApplicationContext(), R.raw.desbloqueio);
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // Releasing on completion frees each player once its sound
                                    // ends, since no other reference to it is kept.
                                    mp.release();
                                }
                            });
                            mediaPlayer.start(); // no need to call prepare(); create() does that for you
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Dismissal happens only on success; after a failed call the dialog stays
                        // open.
                        dismiss();
                    }
                });
            }
        });

        bloqueio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Command command = new Command();
                command.setDeviceId(deviceId);
                // Same flow as resume, using engineStop, the BLOQUEIO toast and the bloqueio
                // sound.
                command.setType("engineStop");

                WebService service = ((MainApplication) getActivity().getApplication()).getService();
                service.sendCommand(command).enqueue(new WebServiceCallback<Command>(getActivity()) {
                    @Override
                    public void onSuccess(Response<Command> response) {
                        Toast.makeText(v.getContext(), "Comando BLOQUEIO Enviado por GPRS", Toast.LENGTH_LONG).show();

                        try {
                            MediaPlayer mediaPlayer = MediaPlayer.create(v.getContext().getApplicationContext(), R.raw.bloqueio);
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                }
                            });
                            mediaPlayer.start(); // no need to call prepare(); create() does that for you
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismiss();

                    }
                });
            }
        });

        return view;
    }

    private List<CommandTypeDataHolder> commandTypeDataHolders;

    /**
     * Looks the type up in l10nMapping and returns the resource text, e.g. engineStop yields the
     * text of command_engine_stop. An unmapped type, or a lookup that throws, returns the type
     * unchanged.
     */
    private String getL10nString(String s) {
        Integer resId = l10nMapping.get(s);
        if (resId != null) {
            try {
                return getActivity().getResources().getText(resId).toString();
            } catch (Exception e) {
                Log.w(SendDeviceCommandGPRS.class.getSimpleName(), e);
            }
        }
        return s;
    }

    /**
     * Spinner row adapter that shows each holder's label and tags the row view with its raw type,
     * so a selected row can be mapped back to a command type.
     */
    class CommandTypeAdapter extends ArrayAdapter<CommandTypeDataHolder> {
        CommandTypeAdapter(List<CommandTypeDataHolder> data) {
            super(getActivity(), R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, data);

        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View view;
            view = super.getView(position, convertView, parent);

            final CommandTypeDataHolder commandTypeDataHolder = getItem(position);
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(commandTypeDataHolder.name);
            view.setTag(commandTypeDataHolder.type);

            return view;
        }
    }

    /**
     * Pairs the server's type key with its display label; toString returns the label, so default
     * adapter rows show it.
     */
    class CommandTypeDataHolder {
        private String type;
        private String name;

        public CommandTypeDataHolder(String type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Filled once when the class loads; only the two engine commands have labels.
     */
    private static Map<String, Integer> l10nMapping = new HashMap<>();

    static {
        l10nMapping.put("engineStop", R.string.command_engine_stop);
        l10nMapping.put("engineResume", R.string.command_engine_resume);

    }
}
