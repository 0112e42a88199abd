// Stand-in for ShareSDK's one-key share (cn.sharesdk.onekeyshared): the look of the share menu.
// Here it is only kept; Android's chooser has one look.
package cn.sharesdk.onekeyshared;

public enum OnekeyShareTheme {
    SKYBLUE, CLASSIC
}
