/*
 * Runs a store screen that hosts a payment flow of child fragments and drives in-app billing
 * behind it. When the activity is created, it shows the payment selection fragment and asks the
 * server for the user status. Billing is set up only after that request succeeds: the helper is
 * created, its setup finishes, the inventory is queried, and each owned purchase is sent to the
 * server and then consumed. New purchases start in handleContinueToBillingClick, and their
 * activity result comes back through handleIabResult. The billing callbacks share mHelper,
 * mSelectedProduct and mConfirmationPaymentFragment to report success or failure in the
 * confirmation screen.
 */
package store.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import mobile.app.topitup.R;
import mobile.app.topitup.application.TopitupApplication;
import mobile.app.topitup.server.RequestManager;

import org.json.JSONObject;

import store.data.Payment;
import store.data.Product;
import store.data.enums.PaymentState;
import store.listener.BillingAuthListener;
import store.listener.PaymentProceessListener;

import vending.IabHelper;
import vending.IabResult;
import vending.Inventory;
import vending.Purchase;

/**
 * Acts as the parent of the payment child fragments. They report their step, product and method
 * changes through the listener interfaces, and the billing callbacks below update the confirmation
 * fragment.
 */
public class StoreFragment extends Fragment implements BillingAuthListener, FragmentManager.OnBackStackChangedListener,PaymentProceessListener {

    // request code for the purchase flow
    static final int RC_REQUEST = 10001;

    public static final String FRAGMENT_TAG = "StoreFragment";
    public static final String NOTIFY_INVALID_TOKEN = "com.wasabee.billingsdk.NOTIFY_INVALID_TOKEN";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    // The helper object
    public IabHelper mHelper;

    /**
     * Stays at -1 until the child back stack first changes. After that it holds the entry count,
     * with 0 meaning only the root fragment is showing.
     */
    private int mBackStackCounter = -1;
    private ArrayList<Product> mProductList = new ArrayList<>();
    private ArrayList<Purchase> mPurchasesOwnedList = new ArrayList<>();
    /**
     * Maps a SKU to the developer payload sent with its purchase, so repeated purchases of one SKU
     * reuse the same payload.
     */
    private HashMap<String, String> mPayloads = new HashMap<>();
    private RelativeLayout mProductInfoRelative;
    private TextView mSelectedPaymentMethod;
    private TextView mSelectedCredits;
    private TextView mSelectedPrice;
    /**
     * Holds the confirmation fragment most recently created by handleIabResult. The consume
     * callback writes its result into this fragment.
     */
    private ConfirmationPaymentFragment mConfirmationPaymentFragment;
    /**
     * Set on each purchase launch. Purchases consumed from the startup inventory query run before
     * any selection, so this may still be null when they finish.
     */
    private Product mSelectedProduct;
    private Context mContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_store_main, container, false);
        mProductInfoRelative = (RelativeLayout) v.findViewById(R.id.activity_main_product_info_relative);
        mProductInfoRelative.setVisibility(View.GONE);
        mSelectedPaymentMethod = (TextView) v.findViewById(R.id.activity_payment_selected_textview);
        mSelectedCredits = (TextView) v.findViewById(R.id.activity_payment_selected_credits);
        mSelectedPrice = (TextView) v.findViewById(R.id.activity_payment_selected_price);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces the empty list with the application's product list. The inventory listener
        // later loops over this list, so products missing from it are never checked for ownership.
        mProductList = TopitupApplication.getInstance().getProducts();
        // The listener is registered before the root fragment is added. Because that add skips the
        // back stack, the counter is not changed by it.
        getChildFragmentManager().addOnBackStackChangedListener(this);
        //show on load main store fragment
        showMainFragment();


        // mContext is set in onAttach, which runs before onActivityCreated, so it is non-null
        // here.
        RequestManager mRequestManager = RequestManager.getInstance(mContext);

        mRequestManager.getUserStatus(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Billing starts only when the status request succeeds. On an error the helper
                // stays null, and purchases and activity results are then ignored.
                initBillingFlow();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });

    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    private void showMainFragment() {
        PaymentSelectionFragment fragment = new PaymentSelectionFragment();
        replaceFragment(fragment, false);
    }

    public int getBackStackCounter(){
        return mBackStackCounter;
    }

    public void popFragmentChild() {
        popFragment();
    }


    @Override
    public void onInvalidTokenSent() {

    }

    @Override
    public void onBackStackChanged() {

        try{
            // The count reflects pops only after the fragment manager has carried them out,
            // because popBackStack is asynchronous.
            mBackStackCounter = getChildFragmentManager().getBackStackEntryCount();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    //headline about transation info
    public void setHeaderInfo(Product selectedProduct) {
        // The credits value is formatted into a string resource, while the price is first turned
        // into text with String.valueOf.
        mSelectedCredits.setText(String.format(getResources().getString(R.string.activity_payment_selected_credits),selectedProduct.getCredits()));
        mSelectedPrice.setText(String.format(getResources().getString(R.string.frament_store_selected_price), String.valueOf(selectedProduct.getValue())));
    }

    public void hideProductsInfo() {
        mProductInfoRelative.setVisibility(View.GONE);
    }

    public void showProductsInfo() {
        mProductInfoRelative.setVisibility(View.VISIBLE);
    }

    /**
     * Styles one step of the progress indicator. PASSED dims everything to half opacity with an
     * outline circle. ACTIVE uses full opacity, a green circle and the primary colour for the
     * description. NEXT keeps the basic colour at full opacity with an outline circle. The arrow
     * is optional and only changed when given, and any other state leaves the views as they are.
     */
    public void drawPaymentProcessSteps(TextView selectedPaymentTitle, TextView selectedPaymentDesc, ImageView circleIcon, ImageView arrowIcon,PaymentState state) {
        switch (state) {
            case PASSED:
                selectedPaymentTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.billing_payment_basic));
                selectedPaymentTitle.setAlpha(0.5f);
                selectedPaymentDesc.setTextColor(ContextCompat.getColor(getActivity(),R.color.billing_payment_basic));
                selectedPaymentDesc.setAlpha(0.5f);
                circleIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.oval_outline));
                circleIcon.setAlpha(0.5f);
                if (arrowIcon!=null)
                    arrowIcon.setAlpha(0.5f);
                break;
            case ACTIVE:
                selectedPaymentTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.billing_white));
                selectedPaymentTitle.setAlpha(1);
                selectedPaymentDesc.setTextColor(ContextCompat.getColor(getActivity(),R.color.billing_primary_color));
                selectedPaymentDesc.setAlpha(1);
                circleIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.oval_green));
                circleIcon.setAlpha(1f);
                if (arrowIcon!=null)
                    arrowIcon.setAlpha(1f);

                break;

            case NEXT:
                selectedPaymentTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.billing_payment_basic));
                selectedPaymentTitle.setAlpha(1);
                selectedPaymentDesc.setTextColor(ContextCompat.getColor(getActivity(),R.color.billing_payment_basic));
                selectedPaymentDesc.setAlpha(1);
                circleIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.oval_outline));
                circleIcon.setAlpha(1f);
                if (arrowIcon!=null)
                    arrowIcon.setAlpha(1f);

                break;
        }
    }

    @Override
    public void onPaymentStepChanged(Payment step) {
        // The product header is visible only during product selection and is hidden for method
        // selection and confirmation.
        switch (step){
            case PAYMENT_METHOD_SELECTION:
                hideProductsInfo();
                break;
            case PRODUCT_SELECTION:
                showProductsInfo();
                break;
            case CONFIRMATION:
                hideProductsInfo();
                break;
        }

    }

    @Override
    public void onProductSelected(Product selectedProduct) {
       setHeaderInfo(selectedProduct);
    }

    @Override
    public void onPaymentMehodSelected(String paymentName) {
        mSelectedPaymentMethod.setText(String.format(getResources().getString(R.string.fragment_store_using_payment_method),paymentName));
    }

    @Override
    public void onPaymentProcessHasCompleted() {
        showMainFragment();
    }


    public void handleIabResult(final int requestCode, final int resultCode, final Intent data) {
        if (mHelper == null) return;


        // The confirmation fragment is added to the back stack before the result is passed on.
        // replaceFragment runs the transaction at once, so isAdded is already true when the
        // billing callbacks check it.
        mConfirmationPaymentFragment = new ConfirmationPaymentFragment();
        replaceFragment(mConfirmationPaymentFragment,true);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data) || resultCode == 0) {
            // not handled or cancelled: show the failure state
            if (mConfirmationPaymentFragment!=null && mConfirmationPaymentFragment.isAdded())
                mConfirmationPaymentFragment.refreshOnFailure();

        }
    }


    /**
     * A missing code counts as 0. An Integer is returned as is, and a Long is narrowed by a cast
     * that keeps only its low 32 bits. Any other type throws.
     */
    private int getResponseCodeFromIntent(final Intent i) {
        Object responseCode = i.getExtras().get(RESPONSE_CODE);
        if (responseCode == null) {
            return 0;
        }
        else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        }
        else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        }
        else {
            throw new RuntimeException("Unexpected type for intent response code: " +
                    responseCode.getClass().getName());
        }

    }


    /**
     * Despite the name, the fragment is added on top of the container and nothing is replaced.
     * Only fragments added with addToBackStack can be popped. executePendingTransactions makes the
     * add take effect before this returns. commitAllowingStateLoss lets it commit even after the
     * state has been saved. If the fragment is null, the transaction is never committed.
     */
    public void replaceFragment(Fragment fragment,boolean addToBackStack) {

        FragmentManager mFragmentManager = getChildFragmentManager();
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (addToBackStack)
            ft.addToBackStack(null);
        ft.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left,R.anim.anim_slide_in_right,R.anim.anim_slide_out_right);
        if (fragment != null) {
            ft.add(R.id.fragment_store_main_container, fragment);
            ft.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();

        }
    }



    /**
     * Returns true only when an entry existed to pop. The pop itself happens asynchronously, so
     * the new count arrives later in onBackStackChanged.
     */
    public boolean popFragment() {
        Log.e("test", "pop fragment: " + getChildFragmentManager().getBackStackEntryCount());
        boolean isPop = false;
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            isPop = true;
            getChildFragmentManager().popBackStack();
        }
        return isPop;
    }

    /**
     * If billing was never set up, mHelper is null. The launch then throws, the catch prints the
     * exception, and no purchase flow starts.
     */
    public void handleContinueToBillingClick(final Product selectedProduct) {
        try{
            mSelectedProduct = selectedProduct;
            String productSku = selectedProduct.getSku();
            Log.d("StoreFragment", "Purchase credits button clicked");
            Log.d("StoreFragment", "Launching purchase flow for product: " + productSku);
            // Reuse the stored payload for this sku, or create and store a new one
            String payload = null;
            if (mPayloads.containsKey(productSku)) {
                // A stored value equal to "null", ignoring case, is replaced by a fresh UUID for
                // this launch only. That UUID is not written back to the map.
                if(mPayloads.get(productSku).equalsIgnoreCase("null"))
                    payload = UUID.randomUUID().toString();
                else
                    payload = mPayloads.get(productSku);
            } else {

                // The first purchase of a SKU creates a random payload and stores it, so later
                // launches of that SKU send the same value.
                payload = UUID.randomUUID().toString();
                mPayloads.put(productSku, payload);

            }
            mHelper.launchPurchaseFlow(getActivity(), productSku, RC_REQUEST, mPurchaseFinishedListener, payload);
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    //region CODE PAYMENT RELATED
    private void initBillingFlow() {
        // The helper is assigned before setup starts, so the null checks in the setup and
        // inventory callbacks see the live instance.
        String base64EncodedPublicKey = initPublicKey();

        setContinueBtnEnabled(false);

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        setupIabHelper();

    }

    private String initPublicKey() {
        String base64EncodedPublicKey;

        String mP1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwMHY+XVr5golSJB3ECWtEndfwdUrR/5lF6uSaltWBJpY2DoES32+3Y9zI0Ht7";
        String mP2 = "vybYaHSJ0tOL3leHp0NUDOeCD3nuF+ka0lIWFJ/C3CgFgR3P19rT6gJlOuNkcN1I2wrtggbcUJz/gd5+ytTBP3WkP++aXx0W8uqu0Sh+cgz";
        String mP3 = "YQOmNNv3pLrMJo5UCn5+pQLZg+KU9minKoeZwW18TvdZd8kbSDUN8WpAHtK6StRy4emNCQPN9WHl+0dSLoplnWkBmdGAF2NTp0NT7VBqXblu";
        String mP4 = "BdMO2LcCFJgQDn+ToID52aCrYm3zN7ymlUVn0NbDfywTvm6BHrj6uf1XKmhBZQm+zQIDAQAB";

        // The four parts are joined in order into one Base64 key string, which IabHelper uses to
        // verify purchase signatures.
        base64EncodedPublicKey = mP1 + mP2 + mP3 + mP4;
        return base64EncodedPublicKey;
    }

    private void setContinueBtnEnabled(boolean enabled) {
    }


    //endregion

    private void setupIabHelper() {

        Log.d("StoreFragment", "Starting setup.");
        // Setup is asynchronous, and the inventory is queried only from its callback once setup
        // has succeeded. A failed setup shows an error dialog and stops the chain.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("StoreFragment", "Setup finished.");

                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d("StoreFragment", "Setup successful. Querying inventory.");
                try {
                    // If the helper rejects the query with an IllegalStateException, the stack
                    // trace is printed and no inventory check or pending consumption happens.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
            }

        });
    }

    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("StoreFragment", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            Log.d("StoreFragment", "Query inventory was successful.");

            // Looks up each known SKU separately, and an exception for one product is printed
            // without stopping the loop. Owned purchases are appended to the shared list.
            for (Product product : mProductList) {
                try {
                    Purchase mPurchase = inventory.getPurchase(product.getSku());
                    if (mPurchase!=null)
                        mPurchasesOwnedList.add(mPurchase);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (mPurchasesOwnedList.size()>0) {
                for (Purchase p : mPurchasesOwnedList) {
                    // Each owned purchase found at startup goes through server verification and
                    // then consumption, just like a new purchase.
                    verifyPurchaseAndConsume(p);
                }

            }

            Log.d("StoreFragment", "Initial inventory query finished; enabling main UI.");
            if (mPurchasesOwnedList.size()==0)
                setContinueBtnEnabled(true);


        }

    };

    /**
     * Sends the purchase's original JSON and signature to the server. A success response leads to
     * consumption, and so does an HTTP error below 500, such as 400. A 503 or a failure with no
     * network response, such as a timeout, leaves the purchase unconsumed, so it is still owned
     * and is picked up by a later inventory query. A null purchase is ignored.
     */
    private void verifyPurchaseAndConsume(final Purchase purchaseToVerify) {

        if (purchaseToVerify != null) {
            final Purchase purchase = purchaseToVerify;
            final String jsonObject = purchaseToVerify.getOriginalJson();
            RequestManager requestManager = RequestManager.getInstance(getActivity());

            requestManager.createInAppBillingPurchaseRequest(
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject hashMapResponse) {

                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            System.out.println("Purchase verification error");

                            // Consume only when the server answered with a status below 500
                            boolean canConsume = (error.networkResponse != null) &&
                                    (error.networkResponse.statusCode < 500);

                            if (canConsume) {
                                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                            }
                        }
                    }, jsonObject, purchaseToVerify.getSignature(), getActivity());
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failure with response -1005 returns silently. A failure with response 7 still goes
        // through verification and consumption. Any other failure shows an error dialog, and a
        // success goes straight to verification.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("StoreFragment", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {

                // response -1005 is ignored; response 7 still goes to verification
                if (result.getResponse() != -1005) {
                    if (result.getResponse() == 7) {
                        verifyPurchaseAndConsume(purchase);
                    } else {
                        complain("Error purchasing: " + result);
                    }
                }
                return;
            }

            verifyPurchaseAndConsume(purchase);
        }


    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            purchase.getOriginalJson();
            purchase.getSignature();
            Log.d("StoreFragment", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {

                // The screen is updated only when a confirmation fragment is attached and a
                // product was selected. For example, a value of 5 with currency EUR shows the
                // price as "5 EUR". Consumption of startup inventory purchases usually ends
                // without any UI change.
                if (mConfirmationPaymentFragment!=null && mConfirmationPaymentFragment.isAdded()&&mSelectedProduct!=null){
                    String formattedPrice = String.valueOf(mSelectedProduct.getValue())+" "+mSelectedProduct.getCurrency();
                    String formattedCredits = String.format(getString(R.string.fragment_rewards_credits_message),mSelectedProduct.getCredits());
                    mConfirmationPaymentFragment.refreshOnSuccess(formattedPrice,formattedCredits);
                }

                Log.d("StoreFragment", "Consumption successful. Provisioning.");
            } else {
                // A failed consume marks the attached confirmation fragment as failed. Nothing
                // else is retried here.
                if (mConfirmationPaymentFragment!=null && mConfirmationPaymentFragment.isAdded())
                    mConfirmationPaymentFragment.refreshOnFailure();
            }


            Log.d("StoreFragment", "End consumption flow");
        }
    };

    /**
     * Logs at error level and then shows the message in a dialog with the "Error: " prefix.
     */
    void complain(String message) {
        Log.e("StoreFragment", "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        // Needs the fragment to be attached, because the dialog is built from getActivity. The
        // neutral button has no listener, so it just dismisses the dialog.
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton(R.string.dialog_ok_button_title, null);
        Log.d("StoreFragment", "Showing alert dialog: " + message);
        bld.create().show();
    }

}
