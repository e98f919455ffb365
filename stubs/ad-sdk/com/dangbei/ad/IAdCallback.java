/*
 * 广告 SDK 的替身（stand-in），不是真 SDK，不出真实广告；只在测试类路径上（pom 把 stubs/ad-sdk 加为测试源目录）。
 * 回调接口：ReflectAdProvider 用动态代理实现它，只按方法名路由 AdConfig 给的 onAdLoaded / onAdFailed。
 */
package com.dangbei.ad;

public interface IAdCallback {
    /** 广告已就绪；第一个参数即广告对象（ReflectAdProvider 的约定）。 */
    void onAdLoaded(Object ad);

    /** 加载失败；参数为原因。 */
    void onAdFailed(String reason);
}
