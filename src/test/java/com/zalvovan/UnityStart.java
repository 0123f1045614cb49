/*
 * Runs the app as a JUnit test under Robolectric, then works as a console driven by standard
 * input. main runs the single test and exits with 0 or 1. run launches StarwarsActivity with the
 * same auth server and ANDROID_ID setup as AppTestBase, then reads lines until end of input. Each
 * line goes to call, which resolves the class through the PACKAGES prefixes and picks a method by
 * name and argument count. It converts the JSON arguments with convert and invokes the method on
 * the Unity player view, on a getInstance singleton, or statically. Settling after each call lets
 * the call's background output print before its "=>" result line.
 */
package com.zalvovan;

import android.view.ViewGroup;

import com.zalvovan.starwars.StarwarsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The program's start: launches StarwarsActivity under Robolectric, then plays Unity's part. Each
 * line of standard input is a JSON array [class, method, arguments...]; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart {
    /**
     * Prefixes are tried in this order and the first one that loads wins, so a short name found in
     * two packages resolves to the earlier one. The empty prefix comes first so a fully qualified
     * name works as given.
     */
    private static final String[] PACKAGES = { "", "com.zalvovan.starwars.", "com.zalvovan.unity.", "com.zalvovan.unity.facebook.",
            "com.zalvovan.googleplus.", "com.zalvovan.", "com.google.android.gms.", "com.unity3d.player." };

    /**
     * The test runs through JUnitCore so the program can be started directly. Each failure's stack
     * trace goes to standard error, and the exit status is 0 only when every test passed.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(UnityStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Robolectric's log lines go to standard output, alongside the bridge and auth server
        // lines, so one stream shows everything.
        ShadowLog.stream = System.out;
        // Mirrors AppTestBase.launch but never redirects System.out, so printed lines reach the
        // console instead of a buffer.
        AppTestBase.startAuthServer();
        AppTestBase.setAndroidId();
        ActivityController<StarwarsActivity> controller = Robolectric.buildActivity(StarwarsActivity.class).setup();
        // The first child of the content view is kept as the Unity player; call uses it as the
        // receiver whenever the resolved class is an instance of its class.
        Object unityPlayer = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        AppTestBase.settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Blank lines are skipped, so they print no result line.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            try {
                System.out.println("=> " + call(new JSONArray(line), unityPlayer));
            } catch (Exception e) {
                // Reflection wraps an exception thrown by the invoked method in
                // InvocationTargetException, so the cause is printed instead of the wrapper; an
                // exception with no cause is printed itself.
                System.out.println("=> error: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        // Settling again after teardown lets work started by pause, stop or destroy finish before
        // main exits.
        controller.pause().stop().destroy();
        AppTestBase.settle();
    }

    /** Makes one call as Unity does, and lets its work finish. */
    private static Object call(JSONArray line, Object unityPlayer) throws Exception {
        // cls stays null only if every prefix fails. For example, ["StarwarsActivity","GetUDID"]
        // fails with the empty prefix and loads as com.zalvovan.starwars.StarwarsActivity on the
        // second try.
        Class<?> cls = null;
        for (String p : PACKAGES) {
            try {
                cls = Class.forName(p + line.getString(0));
                break;
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        if (cls == null) throw new ClassNotFoundException(line.getString(0));
        // getMethods includes inherited public methods in no fixed order. The first method whose
        // name matches and whose parameter count equals the number of elements after the first two
        // is used, so overloads with the same count are not told apart by type.
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(line.getString(1)) || method.getParameterCount() != line.length() - 2) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) args[i] = convert(line.get(i + 2), types[i]);
            // A static method gets no receiver. Otherwise the Unity player is used if it fits the
            // class; if not, the class's static getInstance supplies one, and a class without
            // getInstance throws NoSuchMethodException.
            Object target = Modifier.isStatic(method.getModifiers()) ? null
                    : cls.isInstance(unityPlayer) ? unityPlayer : cls.getMethod("getInstance").invoke(null);
            Object result = method.invoke(target, args);
            // Settling before returning lets Unity messages and callbacks from the call's
            // background work print ahead of the result line.
            AppTestBase.settle();
            return result;
        }
        // Reached when nothing matched both name and count, for example three arguments given for
        // a two-argument method.
        throw new NoSuchMethodException(line.getString(0) + "." + line.getString(1) + " with " + (line.length() - 2) + " arguments");
    }

    /**
     * Converts one JSON argument to the parameter type. JSON null becomes Java null except for
     * interfaces, which get a printing proxy instead. Numbers are narrowed with intValue or
     * longValue, so 3.9 passed for an int becomes 3. Any other type receives the JSON value
     * unchanged and is left to invoke to accept.
     */
    private static Object convert(Object value, Class<?> type) {
        if (value == JSONObject.NULL && !type.isInterface()) return null;
        if (type == int.class) return ((Number) value).intValue();
        if (type == long.class) return ((Number) value).longValue();
        if (type == boolean.class) return value;
        // Any JSON value is accepted for a String parameter; the number 42 becomes "42".
        if (type == String.class) return value.toString();
        if (type.isInterface()) {
            // As Unity's AndroidJavaProxy: prints each call it receives.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
                // Object's own methods are answered here without printing, giving identity
                // equality and hashing and a readable toString, so the proxy works as a map key or
                // in log output.
                if (method.getDeclaringClass() == Object.class) {
                    String name = method.getName();
                    return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName() + " proxy";
                }
                // Each interface call prints the interface, the method and its arguments, with []
                // for a call without arguments, and then returns null.
                System.out.println("Proxy " + type.getSimpleName() + "." + method.getName() + " " + (args == null ? "[]" : Arrays.toString(args)));
                return null;
            });
        }
        return value;
    }
}
