/*
 * Keeps one lazily created instance in a static field; every accessor calls init first, so the
 * statics work in any order and getMobileOrder gives null until an order is set.
 */
package nl.brarivan.lib.general;

import nl.brarivan.lib.MainScreenActivity;
import nl.brarivan.lib.model.MobileOrder;

/**
 * What the library screens share while the app runs: the Slim screen that is in front and the
 * order that it found for OrderActivity.
 */
public class Session {
	private static Session session;

	private MainScreenActivity mainScreenActivity;
	private MobileOrder mobileOrder;

	/**
	 * Creates the session once; a later call keeps it, so the order kept by the Slim screen stays.
	 */
	public static void init() {
		if (session == null)
			session = new Session();
	}

	public static void setMainScreenActivity(MainScreenActivity activity) {
		init();
		session.mainScreenActivity = activity;
	}

	public static MobileOrder getMobileOrder() {
		init();
		return session.mobileOrder;
	}

	/**
	 * Passing null clears the order.
	 */
	public static void setMobileOrder(MobileOrder order) {
		init();
		session.mobileOrder = order;
	}
}
