/*
 * Defines the integer status codes used across the program and maps some of them to Dutch display
 * text. Codes are grouped by leading digits, such as 15X for customers and 16X for orders.
 * GetStatusName tests each listed constant in turn and falls back to a generic text for any other
 * code.
 */
package nl.brarivan.lib.model;

/**
 * Each constant must keep a distinct value, because GetStatusName matches by plain int equality.
 */
public class Status {
	public static final int SUCCEED = 1;
	
	public static final int VERIFICATION_ID_SEND = 10;
	public static final int VERIFICATION_NOT_CORRECT = 110;
	public static final int VERIFICATION_TOO_MANY = 111;
	
	public static final int PAYED = 20;
	public static final int READY_FOR_PAYING = 21;
	public static final int TEST_PAYMENT = 22;
	
	public static final int NEW_ORDER = 60;
	
	public static final int NOT_PAYED = 120;
	public static final int MOBILE_NUMBER_NOT_CORRECT = 112;
	
	// 15X Customers
	public static final int CUSTOMER_NOT_FOUND = 150;
	public static final int CUSTOMER_DOES_NOT_SUPPORT_PAYMENT_TYPE = 151;
	public static final int CUSTOMER_NEED_TO_UPDATE_CLIENT = 152;
	
	// 16X orders
	public static final int ORDER_NOT_FOUND = 160;
	public static final int ORDER_CANCELED = 161;
	
	public static final int MYORDER_ERROR = 200;
	public static final int MYORDER_INSUFFICIENT_BALANCE = 201;
	
	public static final int ERROR = 100;
	public static final int JSON_NOT_CORRECT = 101;
	
	/**
	 * Codes without a branch, such as SUCCEED or ORDER_CANCELED, return "Status onbekend". For
	 * example, 161 fails every test and reaches the final else.
	 */
	public static String GetStatusName(int status){		
		if(status == PAYED)
			return "Betaald";
		else if(status == NOT_PAYED)
			return "Niet Betaald";
		else if(status == NEW_ORDER)
			return "Nieuw";
		else if(status == CUSTOMER_NOT_FOUND)
			return "Klant niet bekend";
		else if(status == CUSTOMER_DOES_NOT_SUPPORT_PAYMENT_TYPE)
			return "Klant ondersteund deze bataal optie niet";
		else if(status == ERROR)
			return "Onbekende fout";
		else if(status == JSON_NOT_CORRECT)
			return "Onjuist bericht";
		else if (status == MOBILE_NUMBER_NOT_CORRECT)
			return "Het mobiele nummer is onjuist, deze dient met 06 te beginnen en uit 10 cijfers te bestaan.";
		else if (status == ORDER_NOT_FOUND)
			return "Bestelling niet gevonden";
		else 
			return "Status onbekend";
	}
}
