/*
 * Tests the report screens and ReportConfigure, the dialog that picks a report period, against the
 * sample server. The dialog writes its chosen period to the static fields startFrom and endTo and
 * starts ReportActivity with the device id and both bounds as extras. lines() opens a report or
 * alerts activity, waits for the server's answer and flattens the list adapter into strings. When
 * the empty view is visible it adds "Sem dados", so an empty report reads as that single line.
 */
package br.inf.gr.sinadagps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.inf.gr.sinadagps.util.Tools;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.saveLogin(server.url(), TestSupport.EMAIL, TestSupport.PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Opens the activity and returns its lines once the answers have arrived, or the empty text. */
    private List<String> lines(Class<? extends Activity> type, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        TextView empty = activity.findViewById(R.id.textViewVazio);
        ListView list = activity.findViewById(R.id.listViewReport);
        // The empty view is expected to get its text only after the answers have been handled, so
        // the text rather than its visibility signals that loading is done.
        TestSupport.waitUntil(() -> empty.getText().toString().equals("Sem dados"));
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            lines.add(list.getAdapter().getItem(i).toString());
        }
        if (empty.getVisibility() == View.VISIBLE) {
            lines.add("Sem dados");
        }
        return lines;
    }

    private static Intent report(String start, String end) {
        // Extras are strings, including the device id.
        return new Intent().putExtra("deviceId", "1").putExtra("start", start).putExtra("end", end);
    }

    /** Shows the period dialog for device 1 and returns its view. */
    private static View configure() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ReportConfigure dialog = new ReportConfigure();
        Bundle args = new Bundle();
        // The dialog reads its device from the "deviceID" argument, spelled differently from the
        // report's "deviceId" extra.
        args.putString("deviceID", "1");
        dialog.setArguments(args);
        dialog.show(host.getFragmentManager(), "Report_Configure");
        // Idling lets the fragment transaction run, so the dialog's view exists before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    /** Taps a custom period button and answers its picker with the given date or time. */
    private static void pick(View dialog, int button, int... value) {
        // The latest dialog is the picker the button just opened.
        dialog.findViewById(button).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so the given month is lowered by one. A positive click
        // is then sent so the dialog's own listener stores the value.
        if (picker instanceof DatePickerDialog) {
            ((DatePickerDialog) picker).updateDate(value[0], value[1] - 1, value[2]);
        } else {
            ((TimePickerDialog) picker).updateTime(value[0], value[1]);
        }
        ((DialogInterface.OnClickListener) picker).onClick(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private static String period(LocalDateTime start, LocalDateTime end) {
        // Custom periods are turned into UTC instants from the system zone, so expectations hold
        // on any machine.
        return start.atZone(ZoneId.systemDefault()).toInstant() + " " + end.atZone(ZoneId.systemDefault()).toInstant();
    }

    @Test
    public void configureChoosesPeriodAndOpensReport() throws Exception {
        View dialog = configure();
        LocalDate today = LocalDate.now();
        dialog.findViewById(R.id.radioYesterday).performClick();
        // Yesterday and today are expected as whole days bounded at 03:00 UTC whatever the
        // machine's zone; yesterday runs from that hour of the previous day to the same hour
        // today.
        assertEquals(today.minusDays(1) + "T03:00:00.000Z " + today + "T03:00:00.000Z", ReportConfigure.startFrom + " " + ReportConfigure.endTo);
        dialog.findViewById(R.id.radioToday).performClick();
        // Today is chosen last, so the report opened by the confirm button runs from today at
        // 03:00 UTC to tomorrow at the same hour.
        dialog.findViewById(R.id.button1).performClick();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1 " + today + "T03:00:00.000Z " + today.plusDays(1) + "T03:00:00.000Z",
                intent.getStringExtra("deviceId") + " " + intent.getStringExtra("start") + " " + intent.getStringExtra("end"));
        assertEquals("[Sem dados]", lines(ReportActivity.class, intent).toString());
    }

    @Test
    public void customPeriodTakesPickedDatesAndTimes() throws Exception {
        View dialog = configure();
        dialog.findViewById(R.id.radioCustom).performClick();
        pick(dialog, R.id.startDate, 2026, 12, 1);
        pick(dialog, R.id.txtEndDate, 2026, 12, 3);
        // With only dates picked, both bounds fall at midnight local time.
        assertEquals(period(LocalDateTime.of(2026, 12, 1, 0, 0), LocalDateTime.of(2026, 12, 3, 0, 0)), ReportConfigure.startFrom + " " + ReportConfigure.endTo);

        // A new dialog starts again from today, so times picked first apply to today's date.
        dialog = configure();
        dialog.findViewById(R.id.radioCustom).performClick();
        LocalDate today = LocalDate.now();
        pick(dialog, R.id.startTime, 14, 30);
        pick(dialog, R.id.endTimetxt, 18, 5);
        assertEquals(period(today.atTime(14, 30), today.atTime(18, 5)), ReportConfigure.startFrom + " " + ReportConfigure.endTo);
        pick(dialog, R.id.startDate, 2026, 12, 1);
        pick(dialog, R.id.txtEndDate, 2026, 12, 3);
        // Later date picks keep the times already chosen: start 14:30 on the first day, end 18:05
        // on the third.
        assertEquals(period(LocalDateTime.of(2026, 12, 1, 14, 30), LocalDateTime.of(2026, 12, 3, 18, 5)), ReportConfigure.startFrom + " " + ReportConfigure.endTo);
    }

    @Test
    public void reportListsSummaryTripsStopsAndRoute() throws Exception {
        // Timestamps are formatted in the device zone, so each is replaced by T and only the order
        // and the other values are compared.
        String time = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d";
        List<String> lines = lines(ReportActivity.class, report("2026-12-17T00:00:00.000Z", "2026-12-18T00:00:00.000Z"));
        // The report lists a summary, then trips, stops and route points, with coordinates to five
        // decimals and speeds in km/h.
        assertEquals("[Resumo: 8.4 km, média 32.4 km/h, máxima 89.5 km/h, Viagem: T até T, 8.4 km, "
                        + "Parada: T até T, Avenida Brigadeiro Faria Lima, São Paulo, Ponto: T, -23.55050 / -46.63330, 0.0 km/h, "
                        + "Ponto: T, -23.56140 / -46.65590, 40.0 km/h, Ponto: T, -23.58740 / -46.65760, 89.5 km/h, "
                        + "Ponto: T, -23.59360 / -46.68530, 0.0 km/h]",
                lines.toString().replaceAll(time, "T"));
    }

    @Test
    public void alertsListEventsOfLast24Hours() throws Exception {
        assertEquals("[Sem dados]", lines(ReportAlertasActivity.class, new Intent()).toString());
        // An event one minute old falls inside the last 24 hours that the alerts screen asks for.
        Date eventTime = new Date(System.currentTimeMillis() - 60000);
        server.addEvent("{\"deviceId\":2,\"type\":\"alarm\",\"eventTime\":\"" + eventTime.toInstant() + "\"}");
        assertEquals("[Moto Entrega - alarm - " + new Tools().FormataData(eventTime) + "]",
                lines(ReportAlertasActivity.class, new Intent()).toString());
    }
}
