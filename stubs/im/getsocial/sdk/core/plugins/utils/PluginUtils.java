/*
 * Stand-in for the core SDK's plug-in utilities: where an invite was asked for.
 */
package im.getsocial.sdk.core.plugins.utils;

public class PluginUtils {
    public enum Source {
        ChatRoomList
    }
}
