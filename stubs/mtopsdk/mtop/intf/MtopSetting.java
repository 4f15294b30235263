/*
 * Replacement for the mtopsdk client (outside code): keeps the app key indexes it is given.
 */
package mtopsdk.mtop.intf;

public class MtopSetting {
    static int onlineAppKeyIndex;
    static int dailyAppKeyIndex;

    public static void setAppKeyIndex(int onlineIndex, int dailyIndex) {
        onlineAppKeyIndex = onlineIndex;
        dailyAppKeyIndex = dailyIndex;
    }
}
