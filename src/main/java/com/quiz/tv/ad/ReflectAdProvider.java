/*
 * Drives an ad SDK known only by the class and method names in a Spec. init loads the SDK and
 * callback classes, creates an instance with the no-arg constructor, calls the init method and
 * then tries the compliance setters. Any failure leaves the provider inert, so every later request
 * reports failure. loadSplash and loadBanner both go through request, which builds a dynamic proxy
 * of the callback interface, fills arguments by parameter type in buildArgs and invokes the SDK
 * method.
 */
package com.quiz.tv.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * 第三方广告 SDK 反射接入包装器。
 *
 * 核心原则：本类对第三方 SDK「零编译依赖」。它通过 {@link Class#forName} 在运行时
 * 探测并调用第三方符号；SDK 不可用时仅降级为“无广告”。
 *
 * 广告回调实现：本类用 JDK 动态代理（{@link Proxy}）实现第三方“广告回调接口”，
 * 按方法名把 onLoaded/onFailed 路由到本地回调，因此只需要接口名与方法名字符串。
 */
public class ReflectAdProvider implements AdProvider {

    private static final String TAG = "QuizAd";

    /** 第三方接线规格。仅填第三方 SDK 暴露的类名/方法名字符串及参数。 */
    public static class Spec {
        public String name = "sdk";
        /** SDK 入口类全名。 */
        public String sdkClass = "";
        /** 初始化方法名 */
        public String methodInit = "init";
        /** 开屏加载方法名 */
        public String methodSplash = "loadSplash";
        /** 横幅加载方法名 */
        public String methodBanner = "loadBanner";
        /** 把广告视图挂载进容器的方法名 */
        public String methodAttach = "attach";
        /** 释放广告对象的方法名 */
        public String methodDestroy = "destroy";
        /** 「广告回调接口」类全名。 */
        public String callbackClass = "";
        /** 回调接口中“加载成功”方法名。 */
        public String callbackOnLoaded = "onLoaded";
        /** 回调接口中“加载失败”方法名。 */
        public String callbackOnFailed = "onFailed";
        /** appId / channel 参数（按 SDK 要求填写）。 */
        public String appId = "";
        /** 开屏广告位 ID。 */
        public String slotSplash = "";
        /** 横幅广告位 ID。 */
        public String slotBanner = "";
    }

    private final Spec spec;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** 已加载的广告对象，供 destroy 统一释放。 */
    private final List<Object> adObjects = new ArrayList<Object>();

    private Object sdkInstance;
    private Class<?> sdkClass;
    private Class<?> callbackInterface;

    public ReflectAdProvider(Spec spec) {
        this.spec = spec;
    }

    @Override
    public String name() {
        return spec.name;
    }

    /** 探测对应 SDK 是否可用（按 Provider 自身规格），不触发初始化。 */
    public static boolean sdkAvailable(Spec spec) {
        // Only checks that the class loads. It looks up no methods and not the callback interface,
        // so a true result does not mean init will succeed.
        if (spec == null || spec.sdkClass == null || spec.sdkClass.length() == 0) return false;
        try {
            Class.forName(spec.sdkClass);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void init(Context context) {
        try {
            // Both classes must load. If the callback interface is missing, the SDK class is
            // treated as unavailable too.
            sdkClass = Class.forName(spec.sdkClass);
            callbackInterface = Class.forName(spec.callbackClass);
            Log.i(TAG, "检测到广告 SDK: " + spec.sdkClass);
        } catch (Throwable t) {
            Log.w(TAG, "广告 SDK 不可用（" + t.getClass().getSimpleName() + "），广告将静默降级");
            sdkClass = null;
            return;
        }
        try {
            Method m = findMethod(sdkClass, spec.methodInit);
            if (m == null) {
                Log.w(TAG, "未找到初始化方法 " + spec.methodInit);
                // Returning here leaves sdkInstance null, so request rejects every load with the
                // not-initialized reason.
                return;
            }
            Object[] args = buildArgs(m, context, spec.appId, null);
            // If no usable no-arg constructor exists, newInstance returns the class itself: invoke
            // ignores the target of a static method, so an SDK of static methods still works.
            sdkInstance = newInstance(sdkClass);
            m.invoke(sdkInstance, args);
            Log.i(TAG, "广告 SDK 初始化完成: " + spec.name);
        } catch (Throwable t) {
            Log.w(TAG, "当贝 SDK 初始化失败: " + t);
            sdkClass = null;
            return;
        }
        // Reached only after the init call succeeded, since each setter is invoked on sdkInstance.
        applyComplianceFlags();
    }

    /**
     * 儿童合规参数。用 setFlagIfPresent 反射尝试调用，
     * 当前 SDK 不提供的方法会被安全跳过（不崩溃）。
     */
    private void applyComplianceFlags() {
        if (sdkClass == null) return;
        // 面向儿童：标记为儿童定向内容（若第三方提供）
        setFlagIfPresent("setChildDirected", Boolean.TRUE);
        setFlagIfPresent("setKidsMode", Boolean.TRUE);
        setFlagIfPresent("setChildOrientation", Boolean.TRUE);
        // 关闭个性化广告
        setFlagIfPresent("setPersonalized", Boolean.FALSE);
        setFlagIfPresent("setPersonalizedAd", Boolean.FALSE);
        // 关闭成人向素材（若第三方支持内容分级）
        setFlagIfPresent("setAdult", Boolean.FALSE);
    }

    /** 反射调用 sdkInstance 上名为 methodName 的单参方法；不存在则静默跳过。 */
    private void setFlagIfPresent(String methodName, Object value) {
        try {
            Method m = findMethod(sdkClass, methodName);
            if (m == null) return;
            // Called with exactly one argument. A setter taking a different parameter count or
            // type throws here and is logged as skipped.
            m.invoke(sdkInstance, value);
            Log.i(TAG, "合规参数已设置 " + methodName + "=" + value);
        } catch (Throwable t) {
            Log.i(TAG, "跳过 " + methodName + "（当前 SDK 无此方法）");
        }
    }

    @Override
    public void loadSplash(Context context, final AdSplash splash, final LoadCallback callback) {
        request(context, spec.methodSplash, spec.slotSplash, splash.content(), splash, callback);
    }

    @Override
    public void loadBanner(Context context, final ViewGroup container, final LoadCallback callback) {
        request(context, spec.methodBanner, spec.slotBanner, container, container, callback);
    }

    /**
     * 请求广告。loadSplash/loadBanner 仅方法名与广告位不同，统一收敛到此处。
     * 加载成功后把广告对象挂载进 container。
     */
    private void request(Context context, String methodName, String slotId,
                         final ViewGroup container, Object targetOrNull, final LoadCallback callback) {
        // Both are set only when init got through the init call, which also covers init never
        // having been called.
        if (sdkClass == null || sdkInstance == null) {
            callback.onFailed("SDK 未初始化");
            return;
        }
        try {
            final Method m = findMethod(sdkClass, methodName);
            if (m == null) {
                callback.onFailed("未找到方法 " + methodName);
                return;
            }
            // The proxy implements only the configured callback interface and dispatches by method
            // name alone. Overloads sharing a name are handled alike. equals, hashCode and toString
            // answer as for the proxy's identity, and any other method returns null, or the zero
            // value of a primitive return type.
            Object cb = Proxy.newProxyInstance(callbackInterface.getClassLoader(),
                    new Class[]{callbackInterface}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] params) {
                    String name = method.getName();
                    if (method.getDeclaringClass() == Object.class) {
                        if (name.equals("equals")) return proxy == params[0];
                        return name.equals("hashCode") ? (Object) System.identityHashCode(proxy) : "AdCallback@" + System.identityHashCode(proxy);
                    }
                    try {
                        if (spec.callbackOnLoaded.equals(name)) {
                            // 约定：第一个参数即广告对象
                            Object adObject = (params != null && params.length > 0) ? params[0] : null;
                            // The ad is attached and recorded before the caller hears onLoaded, so
                            // the container already holds it by then. A null ad skips attaching
                            // and tracking.
                            attach(container, adObject);
                            if (adObject != null) adObjects.add(adObject);
                            callback.onLoaded(adObject);
                        } else if (spec.callbackOnFailed.equals(name)) {
                            String reason = (params != null && params.length > 0)
                                    ? String.valueOf(params[0]) : "SDK 回调失败";
                            callback.onFailed(reason);
                        }
                    } catch (Throwable t) {
                        // Exceptions from attaching or from the caller's callback are logged here
                        // and never thrown back into the SDK.
                        Log.w(TAG, "广告回调处理失败: " + t);
                    }
                    Class<?> rt = method.getReturnType();
                    return rt.isPrimitive() && rt != void.class ? Array.get(Array.newInstance(rt, 1), 0) : null;
                }
            });
            // For a method shaped (Context, String, callback) this gives [context, slotId, proxy].
            // A second String parameter receives spec.appId.
            Object[] mArgs = buildArgs(m, context, slotId, cb);
            m.invoke(sdkInstance, mArgs);
        } catch (Throwable t) {
            Log.w(TAG, "请求广告失败: " + t);
            // When the exception has no message, String.valueOf passes the text null as the
            // reason.
            callback.onFailed(String.valueOf(t.getMessage()));
        }
    }

    /** 把第三方广告对象的视图挂载进容器（按规格调用第三方 attach 方法）。 */
    private void attach(final ViewGroup container, final Object adObject) {
        if (adObject == null) return;
        try {
            Method m = findMethod(sdkClass, spec.methodAttach);
            if (m == null) {
                Log.w(TAG, "未找到挂载方法 " + spec.methodAttach);
                return;
            }
            Object[] margs = new Object[m.getParameterTypes().length];
            Class<?>[] pt = m.getParameterTypes();
            for (int i = 0; i < pt.length; i++) {
                // A parameter typed ViewGroup or any supertype of it, such as View or Object, gets
                // the container; every other parameter gets the ad. attach(Ad, ViewGroup) thus
                // receives [ad, container].
                if (pt[i].isAssignableFrom(ViewGroup.class)) margs[i] = container;
                else margs[i] = adObject;
            }
            m.invoke(sdkInstance, margs);
        } catch (Throwable t) {
            Log.w(TAG, "挂载广告视图失败: " + t);
        }
    }

    @Override
    public void destroy() {
        try {
            // If init failed, sdkClass is null and no SDK destroy call is made, but the list and
            // handler are still cleared below.
            Method m = (sdkClass == null) ? null : findMethod(sdkClass, spec.methodDestroy);
            if (m != null) {
                for (Object ad : adObjects) {
                    try {
                        // Each ad is released on its own, and a failure on one does not stop the
                        // rest.
                        m.invoke(sdkInstance, ad);
                    } catch (Throwable ignore) {}
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "释放广告资源失败: " + t);
        }
        adObjects.clear();
        handler.removeCallbacksAndMessages(null);
    }

    // ===== 反射辅助 =====

    /** 先在 public 方法、再在本类声明的方法中按名称查找（支持重载，匹配第一个）。 */
    private Method findMethod(Class<?> clazz, String name) {
        if (clazz == null) return null;
        try {
            // getMethods covers public methods, inherited ones included. Its order is not
            // specified, so with overloads the one chosen can vary.
            Method[] ms = clazz.getMethods();
            for (Method m : ms) {
                if (m.getName().equals(name)) return m;
            }
            // Declared methods add the non-public ones of this class only, not of superclasses.
            // setAccessible lets invoke reach them.
            Method[] dms = clazz.getDeclaredMethods();
            for (Method dm : dms) {
                if (dm.getName().equals(name)) {
                    dm.setAccessible(true);
                    return dm;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "查找方法 " + name + " 失败: " + t);
        }
        return null;
    }

    private Object newInstance(Class<?> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            return clazz;
        }
    }

    /**
     * 按参数类型为第三方方法组装实参：
     * - Context 类型 → context；
     * - String 类型 → 依次填入 firstString、appId（按出现顺序），其后为 null；
     * - callbackObj 可赋给的参数 → callbackObj；
     * - 其余对象参数 → null。
     */
    private Object[] buildArgs(Method method, Context context, String firstString, Object callbackObj) {
        Class<?>[] pt = method.getParameterTypes();
        Object[] args = new Object[pt.length];
        int stringIndex = 0;
        for (int i = 0; i < pt.length; i++) {
            Class<?> p = pt[i];
            // The test accepts Context and every supertype of it, so a parameter declared as
            // Object gets the context, because this branch comes first.
            if (p.isAssignableFrom(Context.class)) {
                args[i] = context;
            } else if (p == String.class) {
                // Strings are filled by position: the first gets firstString, the second
                // spec.appId and any later ones null. init passes appId as firstString, so there
                // both get appId.
                if (stringIndex == 0) {
                    args[i] = firstString;
                } else if (stringIndex == 1) {
                    args[i] = spec.appId;
                } else {
                    args[i] = null;
                }
                stringIndex++;
            } else if (callbackObj != null && p.isInstance(callbackObj)) {
                args[i] = callbackObj;
            } else {
                args[i] = null;
            }
        }
        return args;
    }
}
