package vn.lanbevan.paymentsdk;

/**
 * One row of the payment list as PaymentArrayAdapter shows it. sIcon is "" for rows that show
 * the bundled logo nImageLogoID instead of an icon URL.
 */
public class PaymentListModel {
	public String sTitle;
	public String sSubTitle;
	public String sPrice;
	public String sIcon = "";
	public int nImageLogoID;
}
