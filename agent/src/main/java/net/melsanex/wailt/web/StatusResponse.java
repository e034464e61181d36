/*
 * Data value holding a single status string in a public final field.
 */
package net.melsanex.wailt.web;

import net.melsanex.wailt.api.Data;

public class StatusResponse implements Data {

    public final String status;

    public StatusResponse(String status) {
        this.status = status;
    }
}
