/*
 * Subclasses the ShareSDK authorize adapter without changing any of its behavior.
 */
package com.calvibex.chaduoduo.adapter;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class MyAuthorizeAdapter extends AuthorizeAdapter {  
}
