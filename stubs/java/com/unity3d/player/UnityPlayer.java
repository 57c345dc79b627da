// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer: prints every
// message sent to the game on one line of System.out.
package com.unity3d.player;

public class UnityPlayer {

    public static void UnitySendMessage(String target, String method, String parameter) {
        System.out.println("UnitySendMessage " + target + "." + method + "(" + parameter + ")");
    }
}
