// Stand-in for ShareSDK's cn.sharesdk.tencent.qzone.QZoneWebShareAdapter:
// the empty base of adapter/MyQZoneWebShareAdapter. No member is called.
package cn.sharesdk.tencent.qzone;

public class QZoneWebShareAdapter {
}
