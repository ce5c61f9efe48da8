/*
 * Checks whether a channel id equals the single id held here.
 */
package ru.lorvator.coreapp.util;

public class ChannelUtil {
    public static int FLYTNER_CHANNEL_ID = 33751;

    public static boolean isFlytner(int channelId) {
        return FLYTNER_CHANNEL_ID == channelId;
    }
}
