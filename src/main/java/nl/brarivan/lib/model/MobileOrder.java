/*
 * Immutable holder that ServerManager.GetOrder fills from the reply's Status, Id, OrderDescription
 * and Amount; a missing Id or description is null and a missing amount is 0.
 */
package nl.brarivan.lib.model;

/**
 * An order that the user is asked to pay. Status 1 means an open order; the amount is in cents.
 */
public class MobileOrder {
	private int status;
	private String id;
	private String orderDescription;
	private int amount;

	public MobileOrder(int status, String id, String orderDescription, int amount) {
		this.status = status;
		this.id = id;
		this.orderDescription = orderDescription;
		this.amount = amount;
	}

	public int getStatus() {
		return status;
	}

	public String getId() {
		return id;
	}

	public String getOrderDescription() {
		return orderDescription;
	}

	public int getAmount() {
		return amount;
	}
}
