// Plain stand-in for the GroMore ad mediation SDK (com.bytedance.msdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.msdk.adapter.gdt;

/** Names the GDT app and ad slot to fall back on for a splash; no request goes out here. */
public class GdtNetworkRequestInfo {
    public GdtNetworkRequestInfo(String appId, String codeId) {}
}
