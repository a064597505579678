package br.inf.gr.sinadagps.Model;

import br.inf.gr.sinadagps.Model.Report.DeviceEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One WebSocket message; each list is null when the message does not carry it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Update {
    public List<Device> devices;
    public List<Position> positions;
    public List<DeviceEvent> events;
}
