/*
 * Second store step, showing the application's products in a single-choice grid. It preselects the
 * first product and reports it. Each tap checks the tapped cell and reports that product to the
 * parent. Continue hands the current selection to the parent StoreFragment's
 * handleContinueToBillingClick. The fragment reports PRODUCT_SELECTION during setup and
 * PAYMENT_METHOD_SELECTION on detach.
 */
package store.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import java.util.ArrayList;

import mobile.app.topitup.R;
import mobile.app.topitup.application.TopitupApplication;

import store.adapter.ProductsAdapter;
import store.data.Payment;
import store.data.Product;
import store.listener.PaymentProceessListener;

public class ProductSelectionFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "ProductSelection";

    private Button mContinueBtn;
    private GridView mGridView;
    private ArrayList<Product> mProductList = new ArrayList<>();
    private ProductsAdapter mProductsAdapter;
    private Product mSelectedProduct;

    // reference member
    private PaymentProceessListener mPaymentProcessListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_product_selection, container, false);
        mContinueBtn = (Button) mView.findViewById(R.id.fragment_product_continue_btn);
        mGridView = (GridView) mView.findViewById(R.id.fragment_product_gridview);
        // The id given here is a view id, not a layout; ProductsAdapter inflates its own row
        // layout, so it is never used to build cells.
        mProductsAdapter = new ProductsAdapter(getActivity(), R.id.fragment_product_gridview);
        mGridView.setAdapter(mProductsAdapter);
        mGridView.setOnItemClickListener(this);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        mContinueBtn.setOnClickListener(setupOnContinueClickListener());

        // Clearing first keeps the adapter mirroring only the current product list, with no
        // duplicates.
        mProductsAdapter.clear();
        // Replaces the initial empty list with the application's list, which may be null.
        mProductList = TopitupApplication.getInstance().getProducts();
        mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        if (mProductList != null && mProductList.size() > 0) {
            mProductsAdapter.addAll(mProductList);
            // Checks position 0 so that the grid highlights the default product.
            mGridView.setItemChecked(0, true);
            mProductsAdapter.notifyDataSetChanged();

        }

        // default selected product, none when there are no products.
        mSelectedProduct = mProductsAdapter.isEmpty() ? null : mProductsAdapter.getItem(0);

        //reference interface
        try {
            mPaymentProcessListener = (PaymentProceessListener) getParentFragment();
            mPaymentProcessListener.onPaymentStepChanged(Payment.PRODUCT_SELECTION);
            if (mSelectedProduct != null) {
                // Only a real product is reported at setup; with no products, continue passes null
                // to the parent.
                mPaymentProcessListener.onProductSelected(mSelectedProduct);
            }
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Leaving this step tells the parent the flow is back at method selection.
        mPaymentProcessListener.onPaymentStepChanged(Payment.PAYMENT_METHOD_SELECTION);
    }

    private View.OnClickListener setupOnContinueClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    StoreFragment fragment = (StoreFragment) getParentFragment();
                    fragment.handleContinueToBillingClick(mSelectedProduct);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Marks the tapped cell as checked so that the grid highlight follows the selection.
        mGridView.setItemChecked(position, true);
        mSelectedProduct = mProductsAdapter.getItem(position);
        // Every tap is reported, even a repeat tap on the same product.
        mPaymentProcessListener.onProductSelected(mSelectedProduct);
    }
}
