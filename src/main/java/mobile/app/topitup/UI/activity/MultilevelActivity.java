/*
 * Shows the user's referral network in three levels, each as a grid with one person icon per
 * member, a people-and-credits line, and overall totals of people and credits. Stored counts and
 * credits from PreferencesManager fill the screen in onCreate. A MultilevelEvent delivered by the
 * default EventBus then carries per-level data into the level labels, after which grids and totals
 * are rebuilt from preferences. Tapping the invite button shows a progress bar and asks the
 * service for a referrer. A success event turns that referrer into a referral link offered through
 * a share chooser, and a failure event restores the button. The activity is registered on the bus
 * from onCreate to onDestroy, so events only reach it in that window.
 */
package mobile.app.topitup.UI.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import mobile.app.topitup.Events.MultilevelEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.data.model.MultilevelData;
import mobile.app.topitup.listener.TopItUpListener;

public class MultilevelActivity extends TopitappBaseActivity {

    /**
     * Log tag used for the status messages printed in onEvent.
     */
    private static final String TAG = "MultilevelActivity";
    private EventBus mEventBus = EventBus.getDefault();
    private PreferencesManager mPreferences;

    private ArrayList<MultilevelData> dataArrayList = new ArrayList<>();

    private GridView gridViewLevel1;
    private GridView gridViewLevel2;
    private GridView gridViewLevel3;

    private TextView multilevelDescription;
    private TextView peopleInvited;

    private RelativeLayout mInvitationRelativeButton;

    private TextView personsAcreditsA;
    private TextView personsBcreditsB;
    private TextView personsCcreditsC;

    /**
     * These three values fill the three placeholders of the description text in onCreate.
     */
    private String mPercentageLevel1 = "10%";
    private String mPercentageLevel2 = "10%";
    private String mPercentageLevel3 = "10%";

    /**
     * Read once from preferences in onCreate and summed into totalCredits by
     * initLevelsFromPreferences.
     */
    private int creditsA = 0;
    private int creditsB = 0;
    private int creditsC = 0;

    private ImageView emptyImageLevel1;
    private ImageView emptyImageLevel2;
    private ImageView emptyImageLevel3;

    private ProgressBar mProgressBar;
    private ImageView inviteImage;

    /**
     * Recomputed on every initLevelsFromPreferences call, and only shown as text.
     */
    private int totalPeople = 0;
    private int totalCredits = 0;

    private TextView peopleOnNetwork;
    private TextView creditsFromNetwork;

    private TopItUpListener mTopitAppListener;

    /**
     * EventBus calls this by name for each posted MultilevelEvent. dataArrayList is replaced by
     * the event's list whatever the status. The status string picks the branch, and unknown
     * statuses fall through to default.
     */
    public void onEvent(MultilevelEvent event){

        String status = event.getmStatus();
        dataArrayList = event.getmMultilevelData();

        switch (status){
            case "MultilevelDataFetchSucceded":
                Log.i(TAG, "MULTILEVEL_DATA_FETCH_SUCCEEDED");

                // List position i maps to level i+1: a three-entry list renders levels 1, 2 and 3.
                // A fourth entry would reach renderLevels' default case and be ignored.
                for (int i = 0; i < dataArrayList.size(); i++){
                    MultilevelData data = dataArrayList.get(i);

                    renderLevels(i+1, data.getPersons());

                }
                break;
            case "MultilevelDataFetchFailed":
                Log.i(TAG, "MULTILEVEL_DATA_FETCH_FAILED");
                break;
            case "InvitationFetchSucceded":
                // The event message carries the referrer that is appended to the share link.
                String referrer = event.getmMessage();
                shareAppInviteOnFb(referrer);

                break;
            case "InvitationFetchFailed":
                // On success the progress bar is hidden in showShareChooser instead.
                hideProgressBar();
                break;
            default:
                break;
        }
        // This runs for every status. It installs fresh adapters sized from the stored people
        // counts and refreshes both totals.
        initLevelsFromPreferences();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multilevel);


        // Must be paired with the unregister in onDestroy; onEvent is only delivered while
        // registered.
        mEventBus.register(this);
        mPreferences = PreferencesManager.getInstance(this);

        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.activity_earn_credits_multilevel);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        multilevelDescription = (TextView) findViewById(R.id.multilevel_large_description);
        multilevelDescription.setText(String.format(getResources().getString(R.string.activity_multilevel_large_description), mPercentageLevel1, mPercentageLevel2, mPercentageLevel3));

        mInvitationRelativeButton = (RelativeLayout)findViewById(R.id.topup_proceeded_relative);
        mInvitationRelativeButton.setOnClickListener(setupInvitationOnClickListener());

        peopleOnNetwork = (TextView)findViewById(R.id.multilevel_network_people_counter);
        creditsFromNetwork = (TextView)findViewById(R.id.multilevel_total_credits);

        mProgressBar = (ProgressBar)findViewById(R.id.multilevel_progressbar);
        inviteImage = (ImageView)findViewById(R.id.multilevel_invite_icon);


        personsAcreditsA = (TextView) findViewById(R.id.multilevel_level_1_person_credits);
        personsBcreditsB = (TextView) findViewById(R.id.multilevel_level_2_person_credits);
        personsCcreditsC = (TextView) findViewById(R.id.multilevel_level_3_person_credits);

        emptyImageLevel1 = (ImageView) findViewById(R.id.multilevel_no_persons_level1);
        emptyImageLevel2 = (ImageView) findViewById(R.id.multilevel_no_persons_level2);
        emptyImageLevel3 = (ImageView) findViewById(R.id.multilevel_no_persons_level3);

        gridViewLevel1 = (GridView) findViewById(R.id.multilevel_level1_gridview);

        gridViewLevel2 = (GridView) findViewById(R.id.multilevel_level2_gridview);

        gridViewLevel3 = (GridView) findViewById(R.id.multilevel_level3_gridview);

        // Per-level credits are cached here. totalCredits uses these cached values, while
        // renderLevels reads the credits from preferences each time.
        creditsA = mPreferences.getMultilevelLevel1Credits();
        creditsB = mPreferences.getMultilevelLevel2Credits();
        creditsC = mPreferences.getMultilevelLevel3Credits();

        // Sets an ImageAdapter on each grid before any event arrives, which the cast in
        // updateGridViews relies on.
        initLevelsFromPreferences();

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        mEventBus.unregister(this);

    }

    /**
     * The level from 1 to 3 selects the label and grid. The label gets the people count as text
     * plus that level's stored credits. For example, renderLevels(2, 4) writes 4 with the level-2
     * credits and shows four icons in the second grid.
     */
    private void renderLevels(int level, int persons){
        String people = String.valueOf(persons);

        switch (level){
            case 1:
                personsAcreditsA.setText(String.format(getResources().getString(R.string.activity_multilevel_people_credits), people, mPreferences.getMultilevelLevel1Credits()));
                updateGridViews(gridViewLevel1, persons);
                break;
            case 2:
                personsBcreditsB.setText(String.format(getResources().getString(R.string.activity_multilevel_people_credits), people,mPreferences.getMultilevelLevel2Credits()));
                updateGridViews(gridViewLevel2, persons);
                break;
            case 3:
                personsCcreditsC.setText(String.format(getResources().getString(R.string.activity_multilevel_people_credits), people,mPreferences.getMultilevelLevel3Credits()));
                updateGridViews(gridViewLevel3, persons);
                break;
            default:
                break;
        }
    }

    private void updateGridViews(GridView view, int persons){
        // The cast relies on initLevelsFromPreferences having set an ImageAdapter on this grid.
        ImageAdapter imgAdapter = (ImageAdapter)view.getAdapter();

        imgAdapter.updateResults(persons);
    }

    private void initLevelsFromPreferences(){
        int people1 = mPreferences.getMultilevelLevel1People();
        int people2 = mPreferences.getMultilevelLevel2People();
        int people3 = mPreferences.getMultilevelLevel3People();

        gridViewLevel1.setAdapter(new ImageAdapter(this, people1));
        gridViewLevel2.setAdapter(new ImageAdapter(this, people2));
        gridViewLevel3.setAdapter(new ImageAdapter(this, people3));

        // For example, stored counts of 2, 1 and 0 show 3 people. Credits are summed the same way
        // from the cached creditsA to creditsC.
        totalPeople = people1 + people2 + people3;
        totalCredits = creditsA + creditsB + creditsC;

        creditsFromNetwork.setText(String.valueOf(totalCredits));
        peopleOnNetwork.setText(String.valueOf(totalPeople));

        // A level's empty placeholder is hidden only when its count is positive. With zero, its
        // visibility is left as it was.
        if (people1 > 0){
            emptyImageLevel1.setVisibility(View.INVISIBLE);
        }

        if (people2 > 0){
            emptyImageLevel2.setVisibility(View.INVISIBLE);
        }

        if (people3 > 0){
            emptyImageLevel3.setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener setupInvitationOnClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The progress bar replaces the invite icon until an invitation event or an
                // exception hides it again.
                showProgressBar();
                getInvitationReferrer();
            }
        };
    }

    private void getInvitationReferrer(){
        try{
            // The reply arrives as an InvitationFetch event in onEvent. If sending throws, the
            // progress bar is hidden here instead.
            mService.getReferrerInvitation();
        } catch (Exception e){
            e.printStackTrace();
            hideProgressBar();
        }
    }

    private void showProgressBar(){
        mProgressBar.setVisibility(View.VISIBLE);
        inviteImage.setVisibility(View.INVISIBLE);
    }

    private void hideProgressBar(){
        mProgressBar.setVisibility(View.INVISIBLE);
        inviteImage.setVisibility(View.VISIBLE);
    }

    private void shareAppInviteOnFb(String referrer){
        // The referrer is appended after a fixed prefix, so referrer "abc" gives a link ending in
        // "app_abc".
        String url = "https://backend.example/referral/app_" + referrer;

        showShareChooser(url);

    }

    private void showShareChooser(String url){
        // Hidden first so the invite button comes back even when no share target is found.
        hideProgressBar();

        List targetShareIntents = new ArrayList();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Lists every activity that accepts a plain-text ACTION_SEND.
        List resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);

        if (!resInfos.isEmpty()) {
            System.out.println("Have package");
            for (Object resInfo1 : resInfos) {
                ResolveInfo resInfo = (ResolveInfo) resInfo1;

                String packageName = resInfo.activityInfo.packageName;

                Log.i("Package Name", packageName);

                // Packages named in the R.array.packages resource are left out of the chooser.
                String[] list = getResources().getStringArray(R.array.packages);

                if (Arrays.asList(list).contains(packageName)) {
                    continue;
                }

                // Each intent is pinned to one component and package and carries the link as
                // EXTRA_TEXT.
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);

                intent.setPackage(packageName);

                targetShareIntents.add(intent);

            }
            if (!targetShareIntents.isEmpty()) {
                System.out.println("Have Intent");
                // The first intent is removed to become the chooser's main intent. The rest go in
                // EXTRA_INITIAL_INTENTS, so each allowed app is offered once.
                Intent chooserIntent = Intent.createChooser((Intent) targetShareIntents.remove(0), getResources().getString(R.string.main_activity_action_bar_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) targetShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            } else {
                System.out.println("Do not Have Intent");
            }
        }
    }

    /**
     * Returns a value in the inclusive range min to max: min 1 and max 3 gives nextInt(3), which
     * is 0 to 2, plus 1, which is 1 to 3.
     */
    private static int randInt(int min, int max) {

        // Usually this can be a field rather than a method variable
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }

    /**
     * Grid adapter whose item count is the number of persons. Every cell shows the same drawable,
     * so items carry no data: getItem returns null and every id is 0.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        private int mPersonImage = R.drawable.img_people_unit;

        private int totalPersons;

        /**
         * Leaves totalPersons at 0, so the grid is empty until updateResults is called.
         */
        public ImageAdapter(Context context) {
            mContext = context;
        }

        public ImageAdapter(Context context, int persons){
            mContext = context;
            totalPersons = persons;
        }

        public int getCount() {
            return totalPersons;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
            }

            // Set on both new and recycled views, so every cell shows the person image.
            imageView.setImageResource(mPersonImage);
            return imageView;
        }

        /**
         * notifyDataSetChanged makes the GridView re-read getCount and redraw with the new number
         * of icons.
         */
        public void updateResults(int persons){
            totalPersons = persons;
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onServiceInitiated() {
        try {
            mService.createMultilevelGetDataRequest();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
