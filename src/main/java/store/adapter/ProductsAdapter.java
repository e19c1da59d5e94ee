/*
 * Array adapter that draws each Product as a grid cell showing its formatted credits and price. It
 * reuses recycled cells through a ViewHolder kept in each view's tag.
 */
package store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import mobile.app.topitup.R;

import store.data.Product;

public class ProductsAdapter extends ArrayAdapter<Product> {

    private Context mContext;

    /**
     * The resourceId reaches the superclass, but getView inflates row_grid_product itself, so that
     * id is never used to build rows.
     */
    public ProductsAdapter(Context context, int resourceId) {
        super(context, resourceId);
        mContext = context;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Product getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // A fresh holder is only kept for a newly inflated view; a recycled view's tagged holder
        // replaces it.
        ViewHolder viewHolder = new ViewHolder();
        if (view == null) {
            // Passes the parent for layout parameters but does not attach, because the grid adds
            // the view itself.
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_grid_product, parent,
                    false);
            viewHolder.mProductCredits = (TextView) view.findViewById(R.id.row_grid_product_credits_textview);
            viewHolder.mProductCost = (TextView) view.findViewById(R.id.row_grid_product_cost_text);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final Product mProduct = getItem(position);
        // The value is turned into a string first, while credits go in unconverted, so the credits
        // format placeholder must match getCredits' type.
        viewHolder.mProductCost.setText(String.format(mContext.getString(R.string.frament_store_price_txt), String.valueOf(mProduct.getValue())));
        viewHolder.mProductCredits.setText(String.format(mContext.getResources().getString(R.string.activity_payment_selected_credits), mProduct.getCredits()));
        return view;

    }

    private static class ViewHolder {

        TextView mProductCredits;
        TextView mProductCost;
    }
}
