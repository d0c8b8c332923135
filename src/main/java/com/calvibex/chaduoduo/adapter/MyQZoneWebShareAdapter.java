package com.calvibex.chaduoduo.adapter;

import cn.sharesdk.tencent.qzone.QZoneWebShareAdapter;

/**
 * QQ空间网页版分享适配
 */
public class MyQZoneWebShareAdapter extends QZoneWebShareAdapter {

}
