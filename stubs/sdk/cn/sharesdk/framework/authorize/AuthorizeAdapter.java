// Stand-in for ShareSDK's cn.sharesdk.framework.authorize.AuthorizeAdapter:
// the empty base of adapter/MyAuthorizeAdapter. No member is called.
package cn.sharesdk.framework.authorize;

public class AuthorizeAdapter {
}
