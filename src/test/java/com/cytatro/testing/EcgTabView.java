package com.cytatro.testing;

import com.cytatro.CommonView.Fragment.Main.IViewEcgTest;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the ECG test tab would show, for its presenter (PreEcgTest, with the auto-connect and
 * battery presenters it builds) while the tab's own layout is not there: each call of the tab's
 * view interface is kept as the last value per method (all its methods are void).
 */
public final class EcgTabView {
    private final Map<String, Object> last = new ConcurrentHashMap<>();
    private final Map<String, Integer> calls = new ConcurrentHashMap<>();
    public final IViewEcgTest view = (IViewEcgTest) Proxy.newProxyInstance(
            IViewEcgTest.class.getClassLoader(), new Class<?>[]{IViewEcgTest.class},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class)
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "EcgTabView";
                calls.merge(method.getName(), 1, Integer::sum);
                if (args != null && args.length == 1)
                    last.put(method.getName(), args[0]);
                return null;
            });

    /** The last argument the presenter passed to the named view method, or null. */
    @SuppressWarnings("unchecked")
    public <T> T last(String method) {
        return (T) last.get(method);
    }

    public int calls(String method) {
        return calls.getOrDefault(method, 0);
    }
}
