// Plain stand-in for the GroMore ad mediation SDK (com.bytedance.msdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.msdk.api.reward;

/** The reward of a watched video; no video plays here, so nothing implements this. */
public interface RewardItem {
}
