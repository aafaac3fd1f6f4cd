/*
 * Stand-in for the device's old connectivity service: Android 2.3-4.4's IConnectivityManager also answered
 * getMobileDataEnabled() and setMobileDataEnabled(boolean), which SystemManager reaches by reflection on
 * ConnectivityManager.mService. SDK 35's service has neither, so install() puts this proxy into that field:
 * it holds the mobile data state and hands every other call on to the service it replaces.
 */
package device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;

import iOS.util.Reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class OldConnectivityService implements InvocationHandler {

	public interface MobileData {
		boolean getMobileDataEnabled();

		void setMobileDataEnabled(boolean enabled);
	}

	private final Object service;
	private boolean mobileDataEnabled = true;

	private OldConnectivityService(Object service) {
		this.service = service;
	}

	public static MobileData install(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Object proxy = Proxy.newProxyInstance(OldConnectivityService.class.getClassLoader(),
				new Class<?>[] { IConnectivityManager.class, MobileData.class },
				new OldConnectivityService(Reflection.get(cm, "mService")));
		Reflection.set(cm, "mService", proxy);
		return (MobileData) proxy;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getName().equals("getMobileDataEnabled"))
			return mobileDataEnabled;
		if (method.getName().equals("setMobileDataEnabled")) {
			mobileDataEnabled = (Boolean) args[0];
			return null;
		}
		try {
			return method.invoke(service, args);
		}
		catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
