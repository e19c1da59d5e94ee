/*
 * Opens the main screen as a registered user and pages to the store. The store's content comes
 * from the store status the app loads into TopitupApplication: the product list and the path for
 * other payment methods. Tests walk the payment method, product and confirmation steps, empty the
 * products, and refresh the store status while the page is shown. They also buy through IabHelper,
 * once as-is and once with a subclass whose storeAnswer returns a paid purchase. openStore() sets
 * mActivity, mStore and mDeviceId, which the other helpers rely on.
 */
package mobile.app.topitup;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.application.TopitupApplication;
import mobile.app.topitup.service.RequestsHandlingService;
import store.data.Product;
import store.ui.fragment.StoreFragment;
import vending.IabHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store page and the store status that fills it. */
public class StoreTest extends AppTestBase {

    private MainActivity mActivity;
    private StoreFragment mStore;
    private String mDeviceId;

    /** Starts the main screen, waits for the store status and opens the store page. */
    private void openStore() throws Exception {
        // The remainder keeps at most nine digits after "0030"; for example, a nanoTime of
        // 12345678901234 gives "0030678901234".
        mDeviceId = registerUser("0030" + System.nanoTime() % 1000000000L);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The store page is built from these products, so it is opened only after they
                // arrive.
                return TopitupApplication.getInstance().getProducts().size() > 0;
            }
        });
        ((ViewPager) mActivity.findViewById(R.id.viewpager)).setCurrentItem(2);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                mStore = (StoreFragment) mActivity.getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
                return mStore != null && mStore.getView() != null && mStore.mHelper != null;
            }
        });
    }

    private View view(int id) {
        return mStore.getView().findViewById(id);
    }

    private String shown(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Google Wallet, a product, continue: the purchase goes through the billing stand-in. */
    private void buy(int product) {
        view(R.id.fragment_payment_continue_btn).performClick();
        // Continuing before a payment method is chosen only shows the selection prompt.
        assertEquals(mApp.getString(R.string.fragment_store_selection_prompt), ShadowToast.getTextOfLatestToast());
        view(R.id.fragment_payment_selection_google_wallet_radiobtn).performClick();
        view(R.id.fragment_payment_continue_btn).performClick();
        assertTrue(shown(R.id.activity_payment_selected_textview).contains("Google Wallet"));
        GridView grid = (GridView) view(R.id.fragment_product_gridview);
        assertEquals(2, grid.getAdapter().getCount());
        // The position doubles as the item id, and no row view is needed.
        grid.performItemClick(null, product, product);
        view(R.id.fragment_product_continue_btn).performClick();
    }

    @Test
    public void storeStatusFillsProductsAndPathAndRefreshesTheStorePage() throws Exception {
        openStore();
        assertEquals("credits_500", TopitupApplication.getInstance().getProducts().get(0).getSku());
        assertEquals(2, TopitupApplication.getInstance().getProducts().size());
        String path = TopitupApplication.getInstance().getOtherPaymentsPath();
        // The path carries the app package and the user's auth token.
        assertEquals("checkout?app=mobile.app.topitup&token=" + mPrefs.getAuthToken(), path);
        assertEquals(View.VISIBLE, view(R.id.fragment_payment_selection_google_wallet_radiobtn).getVisibility());

        view(R.id.fragment_payment_selection_other_methods_radiobtn).performClick();
        view(R.id.fragment_payment_continue_btn).performClick();
        assertEquals("https://payments.example/" + path,
                shadowOf(mActivity).getNextStartedActivity().getData().toString());

        // A store status that arrives while the store page is shown rebuilds it.
        final View before = mStore.getView();
        // The base activity keeps its service in a private field, so reflection is used to ask it
        // for a new store status.
        Field field = TopitappBaseActivity.class.getDeclaredField("mService");
        field.setAccessible(true);
        ((RequestsHandlingService) field.get(mActivity)).getStoreStatus();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A new view object means the fragment rebuilt its page for the new status.
                return mStore.getView() != null && mStore.getView() != before;
            }
        });
        assertNotSame(before, mStore.getView());
        assertEquals(View.VISIBLE, view(R.id.fragment_payment_selection_other_methods_radiobtn).getVisibility());
    }

    /** Products gone by the time Google Wallet is chosen: the product step opens empty. */
    @Test
    public void noProductsLeftOpensAnEmptyProductStep() throws Exception {
        openStore();
        view(R.id.fragment_payment_selection_google_wallet_radiobtn).performClick();
        // The products are emptied after the method is chosen but before continuing, so the
        // product step reads an empty list.
        TopitupApplication.getInstance().setProducts(new ArrayList<Product>());
        view(R.id.fragment_payment_continue_btn).performClick();
        settle(100);
        assertEquals(0, ((GridView) view(R.id.fragment_product_gridview)).getAdapter().getCount());
    }

    @Test
    public void unpaidPurchaseShowsFailureAndAddsNothing() throws Exception {
        openStore();
        buy(0);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(R.id.fragment_confirmation_status_txtview) != null
                        && shown(R.id.fragment_confirmation_status_txtview).equals(mApp.getString(R.string.fragment_confirmation_failure));
            }
        });
        settle(300);
        // The balance is still the starting 500: a purchase that is not paid adds nothing.
        assertEquals(500, sServer.getCredits(mDeviceId));
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndConfirmed() throws Exception {
        openStore();
        // Test code alone plays a store that takes the payment.
        mStore.mHelper = new IabHelper(mActivity, "key") {
            @Override
            protected Intent storeAnswer(Activity act, String sku, String payload) {
                String data = "{\"orderId\":\"" + UUID.randomUUID() + "\",\"productId\":\"" + sku
                        + "\",\"purchaseState\":0,\"developerPayload\":\"" + payload
                        + "\",\"purchaseToken\":\"" + UUID.randomUUID() + "\"}";
                return new Intent().putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK)
                        .putExtra(RESPONSE_INAPP_PURCHASE_DATA, data)
                        .putExtra(RESPONSE_INAPP_SIGNATURE, "test-signature");
            }
        };
        buy(1);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(R.id.fragment_confirmation_status_txtview) != null
                        && shown(R.id.fragment_confirmation_status_txtview).contains("3000 credits were added");
            }
        });
        assertTrue(shown(R.id.fragment_confirmation_status_txtview).contains("5 EUR"));
        // Product 1 adds 3000 to the starting 500, so the server holds 3500.
        assertEquals(3500, sServer.getCredits(mDeviceId));
        // The purchase is verified through the store service's endpoint, which is recorded as
        // method and path.
        assertTrue(sServer.getRequests().contains("POST /store.sample-store.example/api/pay/googleplay"));
    }
}
