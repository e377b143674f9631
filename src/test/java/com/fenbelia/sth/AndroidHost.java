package com.fenbelia.sth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Does Android's part for the app's services under Robolectric, which runs none by itself: a
 * service is created once, a bindService gets the binder its onBind returns, and each intent handed
 * to startService reaches the service's onStartCommand when {@link #deliver()} runs.
 */
public final class AndroidHost {

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> services = new HashMap<>();
  private int startId;

  /** Creates the services and hands their binders to whoever binds them. */
  @SafeVarargs
  public AndroidHost(Class<? extends Service>... bound) {
    for (Class<? extends Service> type : bound) {
      Intent intent = new Intent(app, type);
      Service service = service(intent.getComponent());
      byComponent().put(new Intent.FilterComparison(intent), null);
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
          intent.getComponent(), service.onBind(intent));
    }
  }

  /**
   * Robolectric hands a bound service's binder to the bind intent registered for it, or to one
   * default; Android hands it to every intent naming the service's class, whatever the action.
   */
  @SuppressWarnings("unchecked")
  private static Map<Intent.FilterComparison, Object> byComponent() {
    try {
      Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
      Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
      field.setAccessible(true);
      Map<Intent.FilterComparison, Object> map =
          (Map<Intent.FilterComparison, Object>) field.get(instrumentation);
      if (!(map instanceof ByComponent)) {
        map = new ByComponent(map);
        field.set(instrumentation, map);
      }
      return map;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Looks a bind intent up by the class it names. */
  private static final class ByComponent extends HashMap<Intent.FilterComparison, Object> {
    ByComponent(Map<Intent.FilterComparison, Object> entries) {
      super(entries);
    }

    @Override
    public Object getOrDefault(Object key, Object fallback) {
      ComponentName component = ((Intent.FilterComparison) key).getIntent().getComponent();
      for (Map.Entry<Intent.FilterComparison, Object> entry : entrySet()) {
        if (entry.getValue() != null
            && entry.getKey().getIntent().getComponent().equals(component)) {
          return entry.getValue();
        }
      }
      return fallback;
    }
  }

  /** The running service of that class, created on first use. */
  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> type) {
    return (T) service(new ComponentName(app, type));
  }

  private Service service(ComponentName component) {
    Service service = services.get(component.getClassName());
    if (service == null) {
      try {
        Class<? extends Service> type =
            Class.forName(component.getClassName()).asSubclass(Service.class);
        service = Robolectric.buildService(type).create().get();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      services.put(component.getClassName(), service);
    }
    return service;
  }

  /** Hands every started intent to its service and runs the main thread's pending work. */
  public void deliver() {
    ShadowApplication shadow = shadowOf(app);
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
      service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Runs the services and the main thread until the condition holds, for 5 seconds at most. */
  public void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
      deliver();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(5);
    }
    fail("timed out");
  }

  /**
   * Destroys the running services, as Android does when the app ends, so that their receivers and
   * threads do not reach the next test (LocalBroadcastManager's instance is static).
   */
  public void destroy() {
    for (Service service : services.values()) {
      service.onDestroy();
    }
    services.clear();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
