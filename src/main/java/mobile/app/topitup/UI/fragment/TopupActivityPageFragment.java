package mobile.app.topitup.UI.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import mobile.app.topitup.Events.MainActivityEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.adapter.OfferHistoryAdapter;
import mobile.app.topitup.data.db.operations.TopitAppDBOperations;

/**
 * The activity tab: the stored transaction history, newest first. It reads the database again
 * whenever it is resumed and whenever the main screen is told of new history or credits.
 */
public class TopupActivityPageFragment extends Fragment {

    private static final String TAG = TopupActivityPageFragment.class.getSimpleName();

    private EventBus mEventBus = EventBus.getDefault();
    private OfferHistoryAdapter mHistoryAdapter;

    public static TopupActivityPageFragment newInstance() {
        TopupActivityPageFragment activityPageFragment = new TopupActivityPageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TAG", TAG);
        activityPageFragment.setArguments(bundle);
        return activityPageFragment;
    }

    /**
     * Push messages post this event from a background thread, so the list is reloaded on the main
     * thread.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(MainActivityEvent event) {
        loadTransactions();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topup_activity_page, container, false);
        ListView listView = (ListView) view.findViewById(R.id.activity_page_list);
        listView.setEmptyView(view.findViewById(R.id.activity_page_empty_text));

        // The activity (MainActivity) is the TopItUpListener the adapter needs.
        mHistoryAdapter = new OfferHistoryAdapter(getActivity());
        listView.setAdapter(mHistoryAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mEventBus.register(this);
        loadTransactions();
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventBus.unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the last cursor.
        mHistoryAdapter.changeCursor(null);
    }

    private void loadTransactions() {
        mHistoryAdapter.changeCursor(TopitAppDBOperations.getAllTransactionsCursor(getActivity()));
    }
}
