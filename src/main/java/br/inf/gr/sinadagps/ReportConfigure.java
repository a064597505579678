/*
 * Lets the user choose a report period (today, yesterday, or a custom date and time range), turns
 * it into UTC timestamp strings and opens ReportActivity with them and the device id. onCreateView
 * seeds the static date and time strings and calls DataHoje, so today is the default period. The
 * radio group listener then either recomputes today or yesterday, or enables the four picker
 * buttons; on every change it also attaches the picker listeners. The picker listeners write the
 * static startFrom and endTo, which getButton's listener reads when it launches the report.
 * Because these fields are static, they outlive the dialog and every instance shares them.
 */
package br.inf.gr.sinadagps;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ReportConfigure extends DialogFragment {

    /**
     * Start and end dates as Date objects, each a snapshot of the shared calendar taken when a
     * custom date is picked.
     */
    public Date end1, start1;
    private Dialog dialog;

    private RadioGroup selectPeriod;

    private Button startDate, endDate, startTime, endTime, getButton;
    /**
     * Static, so values persist between dialog instances. start and end hold dd-MM-yyyy dates,
     * pickStartTime and pickEndTime hold H:m:00 times, and startFrom and endTo hold the strings
     * sent as report bounds.
     */
    public static String start = "", end = "", startDisDate = "", endDisDate = "", endDisTime = "", startDisTime = "",
            startFrom = "", endTo = "", pickStartTime = "", pickEndTime = "", deviceId = "";
    private RadioButton selectedButton;
    public TableLayout tableVisible;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.report_configure, container, false);
        // Kept in a field so the report button's listener can dismiss the dialog before opening
        // the report.
        dialog = getDialog();
        dialog.setTitle(R.string.select_period);
        startDate = v.findViewById(R.id.startDate);
        endDate = v.findViewById(R.id.txtEndDate);
        startTime = v.findViewById(R.id.startTime);
        endTime = v.findViewById(R.id.endTimetxt);
        selectPeriod = v.findViewById(R.id.radioGroup1);
        tableVisible = v.findViewById(R.id.dateLayout);
        getButton = v.findViewById(R.id.button1);
        // Read under the key deviceID but forwarded to ReportActivity as deviceId; the fragment
        // must have arguments or this line throws.
        deviceId = getArguments().getString("deviceID");
        Date dataActual = new Date();

        // SimpleDateFormat uses the device's default time zone, so start and end are today's local
        // date.
        SimpleDateFormat strDate = new SimpleDateFormat("dd-MM-yyyy");

        // A custom period takes today for an unpicked date and midnight for an unpicked time.
        start = strDate.format(dataActual);
        end = strDate.format(dataActual);
        // The H:m:00 shape matches what the time listeners write, and HH:mm:ss parsing accepts its
        // single digits.
        pickStartTime = "0:0:00";
        pickEndTime = "0:0:00";
        // Fills the date buttons and startFrom/endTo for today, so pressing the report button
        // straight away reports today.
        DataHoje();

        selectPeriod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The choice is identified by comparing the checked button's label with the today
                // and yesterday strings; any other label counts as a custom period.
                selectedButton = v.findViewById(selectPeriod.getCheckedRadioButtonId());
                if (selectedButton.getText().equals(getString(R.string.today))) {
                    DataHoje();
                } else if (selectedButton.getText().equals(getString(R.string.yesterday))){
                    DataOntem();
                }else {
                    // Custom period: the buttons get placeholder labels and become clickable, but
                    // startFrom and endTo keep the today or yesterday values until a picker
                    // callback overwrites them.
                    startDate.setText(R.string.date);
                    endDate.setText(R.string.date);
                    startTime.setText(R.string.time);
                    endTime.setText(R.string.time);
                    startDate.setBackgroundColor(Color.parseColor("#007aa5"));
                    startTime.setBackgroundColor(Color.parseColor("#007aa5"));
                    endDate.setBackgroundColor(Color.parseColor("#007aa5"));
                    endTime.setBackgroundColor(Color.parseColor("#007aa5"));
                    startDate.setEnabled(true);
                    startTime.setEnabled(true);
                    endDate.setEnabled(true);
                    endTime.setEnabled(true);
                }

                //pick the date
                final Calendar myCalendar = Calendar.getInstance();
                // Start date is stored in start as dd-MM-yyyy and joined with the picked time.
                final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only the date fields change, so the calendar keeps its time of day; the
                        // dd-MM-yyyy format drops it anyway.
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        start1 = myCalendar.getTime();
                        start = dateFormat.format(myCalendar.getTime());
                        startDate.setText(R.string.date);
                        startDate.setText(start);
                        try {
                            // Joins the picked date with the last start time, e.g. pickStartTime
                            // 9:5:00 parses as 09:05 local time on that day. A parse failure
                            // leaves startFrom null, and null is then sent as the start extra.
                            startFrom = utcFormat.format(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(start + " " + pickStartTime));
                        } catch (ParseException e) {
                            startFrom = null;
                        }
                    }
                };

                //pick the time
                final TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
                    @SuppressLint({"DefaultLocale", "SimpleDateFormat", "SetTextI18n"})
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Hour and minute are not zero-padded, so 9:05 shows as 9:5.
                        startTime.setText(hourOfDay + ":" + minute);
                        // If no start date was picked, start still holds today's date from
                        // onCreateView.
                        pickStartTime = hourOfDay + ":" + minute + ":00";
                        SimpleDateFormat localFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            // Re-renders the chosen local date and time in UTC, e.g.
                            // "05-03-2024 14:30:00" becomes "2024-03-05T17:30:00Z" when the device
                            // is in Sao Paulo.
                            startFrom = utcFormat.format(localFormat.parse(start + " " + pickStartTime));

                        } catch (ParseException e) {
                            startFrom = null;

                        }

                    }
                };
                // The picker click listeners are attached on every radio change, whichever option
                // was chosen, and replace the previous ones. Before the first change, the four
                // buttons have no click listeners.
                startTime.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View v) {
                        // Opens at 11:12 in the 12-hour view (false turns off 24-hour mode),
                        // regardless of any earlier pick.
                        new TimePickerDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar), startTimeListener, 11, 12, false).show();

                    }
                });

                final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                        // end holds dd-MM-yyyy so endTimeListener can parse it; before a pick, end
                        // holds today's date from onCreateView.
                        end = dateFormat.format(myCalendar.getTime());
                        // Start and end listeners share one calendar, so this stores a separate
                        // Date snapshot of the end pick.
                        end1 = myCalendar.getTime();
                        endDate.setText(end);
                        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            // Uses the last picked end time, so picking the date after the time
                            // keeps both.
                            endTo = utcFormat.format(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(end + " " + pickEndTime));
                        } catch (ParseException e) {
                            endTo = null;
                        }
                    }
                };

                final TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
                    @SuppressLint({"DefaultLocale", "SimpleDateFormat"})
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        endTime.setText(hourOfDay + ":" + minute);
                        // Same construction as the start time: the end date, or today's, then the
                        // time, then parse.
                        pickEndTime = hourOfDay + ":" + minute + ":00";
                        SimpleDateFormat localFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            // A parse failure sets endTo to null, which the report button sends as
                            // the end extra.
                            endTo = utcFormat.format(localFormat.parse(end + " " + pickEndTime));

                        } catch (ParseException e) {
                            endTo = null;
                        }

                    }
                };
                endTime.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View v) {
                        new TimePickerDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar), endTimeListener, 11, 12, false).show();
                    }
                });

                startDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both date dialogs open at the shared calendar's fields: today until a
                        // date is picked, then the last start or end pick.
                        new DatePickerDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar), startDateListener, myCalendar
                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });

                endDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DatePickerDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar), endDateListener, myCalendar
                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });

            }

        });
        // The button only reads startFrom and endTo, so the period is whatever the last today,
        // yesterday, date or time pick wrote.
        getButton.setOnClickListener(onClickListener);

        return v;
    }

    ////////////////////// Today Date

    @SuppressLint("SetTextI18n")
    public void DataHoje() {
        // Today's period: the start button shows today and the end button the day 24 hours later,
        // both as yyyy-MM-dd rather than the dd-MM-yyyy used by custom picks.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        startDate.setText(dateFormat.format(date));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR_OF_DAY, 24);
        Date finalDay = calendar.getTime();
        endDate.setText(dateFormat.format(finalDay));
        // Both bounds are built from the button texts with a fixed T03:00:00.000Z suffix, so
        // running on day D gives D 03:00 UTC to D+1 03:00 UTC. The dd-MM-yyyy start and end
        // strings are left untouched.
        startFrom = startDate.getText().toString().trim() + "T03:00:00.000Z";
        endTo = endDate.getText().toString().trim() + "T03:00:00.000Z";

    }

    @SuppressLint("SetTextI18n")
    public void DataOntem() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Setting HOUR_OF_DAY to -24 relies on the lenient calendar, which normalises it to hour 0
        // of the previous day. So the start date is yesterday while the end date stays today.
        calendar.set(Calendar.HOUR_OF_DAY, -24);
        Date startYesterday = calendar.getTime();
        startDate.setText(dateFormat.format(startYesterday));
        endDate.setText(dateFormat.format(date));
        // Yesterday therefore runs from yesterday 03:00 UTC to today 03:00 UTC, in the same string
        // format as today.
        startFrom = startDate.getText().toString().trim() + "T03:00:00.000Z";
        endTo = endDate.getText().toString().trim() + "T03:00:00.000Z";
    }

    /**
     * Created with the fragment, but it reads dialog, deviceId, startFrom and endTo only when
     * clicked, so it sends the values current at that moment.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The extras come from static fields, so dismissing the dialog first does not clear
            // them.
            dialog.dismiss();
            Intent intent = new Intent(getActivity(), ReportActivity.class);
            intent.putExtra("deviceId",deviceId);
            intent.putExtra("start", startFrom);
            intent.putExtra("end", endTo);
            startActivity(intent);

        }
    };
}
