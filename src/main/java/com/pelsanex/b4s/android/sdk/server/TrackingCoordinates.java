/*
 * Jackson payload that sends a batch of tracked locations under snake_case keys. The constructor
 * fills only the application and client ids from AppInfo, so the device id, locations and idfa
 * stay null until they are assigned.
 */
package com.pelsanex.b4s.android.sdk.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TrackingCoordinates {

    @JsonProperty(value = "application_uid")
    public String applicationId;

    @JsonProperty(value = "device_uid")
    public String deviceId;

    @JsonProperty(value = "client_uid")
    public String clientId;

    @JsonProperty(value = "locations")
    public List<TrackingLocation> locations;

    @JsonProperty(value = "idfa")
    public String advertisingIdentifier;

    /**
     * The local row id stays out of the JSON, so it never reaches the server.
     */
    @JsonIgnore //Not serializable
    public Long _id;

    public TrackingCoordinates(AppInfo appInfo) {
        this.applicationId = appInfo.appId;
        this.clientId = appInfo.clientId;
    }
}
