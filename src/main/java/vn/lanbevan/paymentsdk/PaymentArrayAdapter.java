/*
 * Adapter that renders PaymentListModel rows from the list given to setLists, using the key given
 * to setType as display mode. getView inflates and styles a row once, caching its views in a
 * Holder stored as the row's tag, then fills it by key: some modes show one title line, others two
 * stacked subtitle lines, some add a price, and icons come either from a bundled resource or from
 * a URL through ImageLoader. setLists and setType must both be called before the list asks for
 * rows, since getCount reads the list and getView compares the key.
 */
package vn.lanbevan.paymentsdk;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.me.utils.ImageLoader;

import java.util.ArrayList;

import vn.lanbevan.mobo.util.ResourceHelper;

public class PaymentArrayAdapter extends ArrayAdapter<PaymentListModel> {
  ArrayList<PaymentListModel> values;
  Context context;
  Typeface regular_font;
  int nSquareSize;
  ImageLoader imageLoader;
  int type;
  String key;

  private LayoutInflater mInflater;

  public PaymentArrayAdapter(Context context, int nSquareSize) {
    super(context, ResourceHelper.getLayoutId("payment_dialog"));
    this.context = context;
    regular_font = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Regular.ttf");
    this.nSquareSize = nSquareSize;

    imageLoader = new ImageLoader(context, "Icon");
    mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Same 640-based scaling as the dialog; with nSquareSize 720 the row height getPX(90) is 64800 /
   * 640 = 101 pixels.
   */
  private int getPX(int px) {
    return nSquareSize * px / 640;
  }

  @Override
  public int getCount() {
    // Counts come from the list passed to setLists, which is kept by reference, so the caller's
    // later changes show after notifyDataSetChanged.
    return values.size();
  }

  @Override
  public PaymentListModel getItem(int position) {
    return values.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Holder viewHolder;
    // A null convertView means there is no row to recycle: the row is inflated without attaching,
    // since the list view adds it itself, and fonts and sizes are applied once here so recycled
    // rows skip this work.
    if (convertView == null) {
      convertView = mInflater.inflate(ResourceHelper.getLayoutId("payment_item"), parent, false);
      viewHolder = new Holder();
      // Row height is fixed at getPX(90) regardless of content.
      convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getPX(90)));
      viewHolder.tvMoPayTitle = (TextView) convertView.findViewById(ResourceHelper.getIdId("tvMoPayTitle"));
      viewHolder.tvMoPayTitle.setTypeface(regular_font);
      viewHolder.tvMoPayTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(30));
      viewHolder.tvMoPayTitle.setTextColor(0xFF353434);
      viewHolder.tvMoPayTitle.setHeight(getPX(44));



      viewHolder.ivMoPayIconLogo = (ImageView) convertView.findViewById(ResourceHelper.getIdId("ivMoPayIconLogo"));
      // These are LinearLayout params, which assumes the logo's parent in payment_item is a
      // LinearLayout.
      viewHolder.ivMoPayIconLogo.setLayoutParams(new LinearLayout.LayoutParams(getPX(60), getPX(60)));
      viewHolder.ivMoPayIconNext = (ImageView) convertView.findViewById(ResourceHelper.getIdId("ivMoPayIconNext"));
      viewHolder.tvMoPayPrice = (TextView) convertView.findViewById(ResourceHelper.getIdId("tvPrice"));
      viewHolder.tvMoPayPrice.setTypeface(regular_font);
      viewHolder.tvMoPayPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(30));
      viewHolder.tvMoPayPrice.setTextColor(0xFF7A7A7A);
      viewHolder.tvMoPayPrice.setHeight(getPX(40));
      viewHolder.tvMoPaySubTitleUp = (TextView) convertView.findViewById(ResourceHelper.getIdId("tvMoPaySubTitleUp"));
      viewHolder.tvMoPaySubTitleUp.setTypeface(regular_font);
      viewHolder.tvMoPaySubTitleUp.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(30));
      viewHolder.tvMoPaySubTitleUp.setTextColor(0xFF353434);
      viewHolder.tvMoPaySubTitleUp.setHeight(getPX(40));
      viewHolder.tvMoPaySubTitleDown = (TextView) convertView.findViewById(ResourceHelper.getIdId("tvMoPaySubTitleDown"));
      viewHolder.tvMoPaySubTitleDown.setTypeface(regular_font);
      viewHolder.tvMoPaySubTitleDown.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPX(20));
      viewHolder.tvMoPaySubTitleDown.setTextColor(0xFF9E9E9E);
      viewHolder.tvMoPaySubTitleDown.setHeight(getPX(30));
      viewHolder.relaSubTitle = (RelativeLayout) convertView.findViewById(ResourceHelper.getIdId("relaMoPaySubTitle"));
      viewHolder.relaTitle = (RelativeLayout) convertView.findViewById(ResourceHelper.getIdId("relaMopayTitle"));
      // The else branch reads this Holder back when the row view is recycled.
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (Holder) convertView.getTag();
    }
    // Each branch sets the visibility of every toggled view, so a recycled row shows nothing left
    // over from its earlier position; a key matching no branch leaves the row as inflated or as
    // last bound.
    if (key.equals("payment")) {
      viewHolder.ivMoPayIconLogo.setImageResource(values.get(position).nImageLogoID);
      viewHolder.tvMoPayTitle.setText(values.get(position).sTitle);
      viewHolder.tvMoPayPrice.setVisibility(View.GONE);
      viewHolder.relaSubTitle.setVisibility(View.GONE);
      viewHolder.relaTitle.setVisibility(View.VISIBLE);
      viewHolder.tvMoPayTitle.setVisibility(View.VISIBLE);
    } else if (key.equals("inapp_google")) {
      viewHolder.ivMoPayIconLogo.setImageResource(values.get(position).nImageLogoID);
      viewHolder.tvMoPayTitle.setText(values.get(position).sTitle);
      viewHolder.tvMoPayPrice.setVisibility(View.VISIBLE);
      viewHolder.tvMoPayPrice.setText(values.get(position).sPrice);
      viewHolder.relaSubTitle.setVisibility(View.GONE);
      viewHolder.relaTitle.setVisibility(View.VISIBLE);
      viewHolder.tvMoPayTitle.setVisibility(View.VISIBLE);
    } else if (key.equals("card")) {
      // An empty sIcon falls back to the bundled nImageLogoID; any other value is handed to
      // ImageLoader for the logo view, so sIcon must not be null here.
      if (values.get(position).sIcon.length() == 0)
        viewHolder.ivMoPayIconLogo.setImageResource(values.get(position).nImageLogoID);
      else
        imageLoader.DisplayImage(values.get(position).sIcon, viewHolder.ivMoPayIconLogo);
      viewHolder.tvMoPayTitle.setText(values.get(position).sTitle);
      viewHolder.tvMoPayPrice.setVisibility(View.GONE);
      viewHolder.relaSubTitle.setVisibility(View.GONE);
      viewHolder.relaTitle.setVisibility(View.VISIBLE);
      viewHolder.tvMoPayTitle.setVisibility(View.VISIBLE);
    } else if (key.equals("sms")) {
      viewHolder.ivMoPayIconLogo.setImageResource(values.get(position).nImageLogoID);
      viewHolder.tvMoPayPrice.setVisibility(View.VISIBLE);
      viewHolder.tvMoPayPrice.setText(values.get(position).sPrice);
      viewHolder.relaSubTitle.setVisibility(View.VISIBLE);
      viewHolder.relaTitle.setVisibility(View.GONE);
      viewHolder.tvMoPaySubTitleUp.setText(values.get(position).sTitle);
      viewHolder.tvMoPaySubTitleDown.setText(values.get(position).sSubTitle);
      viewHolder.tvMoPayTitle.setVisibility(View.GONE);
    } else if (key.equals("banking")) {
      if (values.get(position).sIcon.length() == 0)
        viewHolder.ivMoPayIconLogo.setImageResource(values.get(position).nImageLogoID);
      else
        imageLoader.DisplayImage(values.get(position).sIcon, viewHolder.ivMoPayIconLogo);
      viewHolder.tvMoPayTitle.setText(values.get(position).sTitle);
      viewHolder.tvMoPayPrice.setVisibility(View.GONE);
      viewHolder.relaSubTitle.setVisibility(View.GONE);
      viewHolder.relaTitle.setVisibility(View.VISIBLE);
      viewHolder.tvMoPayTitle.setVisibility(View.VISIBLE);
    } else if (key.equals("sale")) {
      if (values.get(position).sIcon.length() == 0)
        viewHolder.ivMoPayIconLogo.setImageResource(values.get(position).nImageLogoID);
      else
        imageLoader.DisplayImage(values.get(position).sIcon, viewHolder.ivMoPayIconLogo);
      viewHolder.tvMoPayPrice.setVisibility(View.GONE);
      viewHolder.relaSubTitle.setVisibility(View.VISIBLE);
      viewHolder.relaTitle.setVisibility(View.GONE);
      viewHolder.tvMoPaySubTitleUp.setText(values.get(position).sTitle);
      viewHolder.tvMoPaySubTitleDown.setText(values.get(position).sSubTitle);
      viewHolder.tvMoPayTitle.setVisibility(View.GONE);
    }
    return convertView;
  }

  /**
   * Stores the list as given; a shown list updates after notifyDataSetChanged.
   */
  public void setLists(ArrayList<PaymentListModel> values) {
    this.values = values;
  }

  /**
   * Caches a row's views so getView does not repeat findViewById for recycled rows.
   */
  private static class Holder {
    public LinearLayout llMoPayItem;
    public ImageView ivMoPayIconLogo;
    public ImageView ivMoPayIconNext;
    public TextView tvMoPayTitle, tvMoPayPrice;
    public TextView tvMoPaySubTitleUp, tvMoPaySubTitleDown;
    public RelativeLayout relaSubTitle, relaTitle;
  }

  /**
   * getView branches on key; the int type is stored alongside it.
   */
  public void setType(int type, String key) {
    this.type = type;
    this.key = key;
  }
}
