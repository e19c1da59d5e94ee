/*
 * Lets the user choose how many credits to redeem with a seek bar, shows that amount in
 * milli-bitcoin and euro, and sends it with a wallet address to the hosting activity.
 * onActivityCreated reads the limits and rates from PreferencesManager, sets up the bar through
 * initUI and fills the labels, so the views from onCreateView must already exist. Moving the bar
 * updates mRedeemCredits, and the redeem button or the keyboard send action submits it through
 * OnRedeemCreditsListener and disables the button. A CreditsUpdatedEvent arriving on the EventBus
 * resets the bar, re-checks the button and may show a result dialog. All dialogs go through
 * showDialog, keyed by tag in the child fragment manager, and their buttons report back through
 * OnDialogDismissListener.
 */
package mobile.app.topitup.UI.fragment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import mobile.app.topitup.Events.CreditsUpdatedEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.dialog.RedeemFailureDialogFragment;
import mobile.app.topitup.UI.dialog.RedeemIntroDialogFragment;
import mobile.app.topitup.UI.dialog.RedeemSuccessDialogFrament;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.listener.OnDialogDismissListener;
import mobile.app.topitup.listener.OnRedeemCreditsListener;

/**
 * This fragment represents the UI and logic for the Exchange of credits into money.
 */
public class RedeemFragment extends Fragment
        implements SeekBar.OnSeekBarChangeListener, OnDialogDismissListener {

    public static final String TAG = "RedeemFragment";

    /**
     * Starts at 0 until initUI loads it from preferences, and serves as the bar's offset: redeemed
     * credits are MinExchangeCredits plus the bar progress.
     */
    private int MinExchangeCredits = 0;
    /**
     * Cap read from preferences; the bar ends at this value or at the user's balance, whichever is
     * smaller.
     */
    private int MaxExchangeCredits;
    /**
     * Set to the minimum by initUI, which puts the bar at its start, and by onProgressChanged.
     */
    private int mRedeemCredits = -1;

    TextView mCreditsTextView;
    TextView mBtcTextView;
    TextView mEuroTextView;
    private EditText mWalletEditText;
    SeekBar mCreditsSeekBar;
    private ImageButton mKeyboardButton;
    Button mRedeemBtn;
    TextView mStartCredits;
    TextView mEndCredits;
    Button mCancelBtn;
    private ClipboardManager mClipboardManager;

    PreferencesManager mPreferences;

    private Context mContext;

    //The event bus
    private EventBus mEventBus = EventBus.getDefault();

    /**
     * Listener to communicate the parent activity
     */
    private OnRedeemCreditsListener mOnRedeemListener;

    public RedeemFragment() {
        // Required empty public constructor
    }

    /**
     * Subscription for the eventbus
     * @param event
     */
    public void onEvent(CreditsUpdatedEvent event){
        // Events without a status are ignored. A refresh resets the bar to the minimum and
        // re-enables the button disabled by sendRedeemRequestAndDisableButton, if the user still
        // has enough credits.
        if(event.getStatus() != null){
            // Refresh the UI
            initUI();
            // Checks the button against the balance stored in preferences, not against any value
            // carried by the event.
            checkRedeemBtnStatus(mPreferences.getUserCredits());

            // The status can be: "successRedeemTransaction" or "failureRedeemTransaction"
            String status = event.getStatus();

            // Matching ignores case; any other non-null status only refreshes the UI and shows no
            // dialog.
            if(status.equalsIgnoreCase("successRedeemTransaction"))
                showDialog("RedeemSuccessDialogFrament",null);
            else if (status.equalsIgnoreCase("failureRedeemTransaction")){
                // The failure dialog gets "RedeemFailure" under RedeemDialogExtra, which tells it
                // apart from the "ConvertionError" case sent by createDialogWrongConversionRate.
                Bundle b = new Bundle();
                b.putString("RedeemDialogExtra", "RedeemFailure");
                showDialog("RedeemFailureDialogFragment",b);
            }

        }
    }

    /**
     * To be called when credits extra is received at public
     * @param credits the new credits amount
     */
    public void refreshCredits(String status,int credits){
        // Unlike onEvent, this leaves the seek bar as it is and gives the failure dialog no
        // arguments; status must be non-null because equalsIgnoreCase is called on it.
        checkRedeemBtnStatus(credits);

        if(status.equalsIgnoreCase("successRedeemTransaction"))
            showDialog("RedeemSuccessDialogFrament",null);
        else if (status.equalsIgnoreCase("failureRedeemTransaction"))
            showDialog("RedeemFailureDialogFragment",null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment manager adds the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_redeem_credits,container,false);

        mCancelBtn = (Button) rootView.findViewById(R.id.activity_reddem_wallet_cancelbtn);

        mRedeemBtn = (Button) rootView.findViewById(R.id.activity_reddem_wallet_redeembtn);
        // Listeners are built by the factory methods at the end of the class.
        mRedeemBtn.setOnClickListener(setupOnRedeemClickListener());


        mCreditsTextView = (TextView) rootView.findViewById(R.id.activity_redeem_credits_txt);
        mBtcTextView = (TextView) rootView.findViewById(R.id.activity_redeem_btc_txt);
        mEuroTextView = (TextView) rootView.findViewById(R.id.activity_redeem_dollar_txt);

        mWalletEditText = (EditText) rootView.findViewById(R.id.activity_reddem_wallet_edit_text);
        mWalletEditText.setOnEditorActionListener(setupWalletOnEditorActionListener());

        mCreditsSeekBar = (SeekBar) rootView.findViewById(R.id.activity_redeem_seekbar);
        mCreditsSeekBar.setOnSeekBarChangeListener(this);

        mKeyboardButton = (ImageButton) rootView.findViewById(R.id.activity_redeem_keyaboard_btn);
        mKeyboardButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.topitup_actionbar_red));
        mKeyboardButton.setOnClickListener(setupKeyboardOnClickListener());

        mStartCredits = (TextView) rootView.findViewById(R.id.seek_start_textview);
        mEndCredits = (TextView) rootView.findViewById(R.id.seek_end_textview);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cancel button from the shared layout is always hidden on this screen.
        mCancelBtn.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        mPreferences = PreferencesManager.getInstance(getActivity());

        initUI();

        // Fills the labels for the minimum here because initUI only moves the bar to progress 0,
        // and onProgressChanged fills them only on later moves.
        mCreditsTextView.setText(String.format(getString(R.string.credits_label),MinExchangeCredits));
        // The credit amount times the conversion rate gives milli-bitcoin; for example, 500
        // credits at 0.01 give 5.0.
        double btc = (MinExchangeCredits * mPreferences.getUserConversionRate());
        mBtcTextView.setText(String.format(getString(R.string.milli_bitcoin_label),btc));
        // Dividing by 1000 turns milli-bitcoin into whole units before applying the user rate: 5.0
        // at rate 400 gives 2.0, shown in euro; 0.8 would be shown as 80 with the cent label.
        double euro = (btc*mPreferences.getUserRate())/1000;
        // Exactly 1 takes the cent branch and is shown as 100.
        if(euro>1)
            mEuroTextView.setText(String.format(getString(R.string.euro_aprox_label),euro));
        else
            mEuroTextView.setText(String.format(getString(R.string.eurocent_aprox_label),(euro*100)));

        // Keeps the soft keyboard closed when the screen opens, even though the wallet field is
        // editable.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );

        // Used by the keyboard button to paste a wallet address.
        mClipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        try{
            // If the activity does not implement the interface, the stack trace is printed and the
            // listener stays unset.
            mOnRedeemListener = (OnRedeemCreditsListener) getActivity();
            mOnRedeemListener.onRedeemEntered();
        }catch (ClassCastException e){
            e.printStackTrace();
        }

        // Tells the user at once that the balance is below the redeem minimum.
        if(mPreferences.getUserCredits() < MinExchangeCredits){
            showDialog("RedeemIntroDialogFragment",null);
        }

        // A zero rate would make every conversion 0, so an error dialog is shown. It uses a
        // different tag from the intro dialog, so both can be open together.
        if(mPreferences.getUserRate() == 0 || mPreferences.getUserConversionRate() == 0){
            createDialogWrongConversionRate();
        }

    }


    /**
     * Example: with min 100, max 1000 and a balance of 600, the bar max is 500 and the labels read
     * 100 and 600. With a balance of 5000 the end label reads 1000.
     */
    private void initUI(){
        MaxExchangeCredits = mPreferences.getExchangeMaxCredits();
        MinExchangeCredits = mPreferences.getExchangeMinCredits();

        int maxcredits;
        if(mPreferences.getUserCredits() > MaxExchangeCredits)
            maxcredits = MaxExchangeCredits;
        else
            maxcredits = mPreferences.getUserCredits();

        // Below the minimum, the start label shows the balance instead of the minimum.
        if(mPreferences.getUserCredits() < MinExchangeCredits)
            mStartCredits.setText(""+(mPreferences.getUserCredits()));
        else
            mStartCredits.setText(""+MinExchangeCredits);

        mCreditsSeekBar.setMax(maxcredits -MinExchangeCredits);
        // Set directly because setProgress(0) does not call onProgressChanged when the bar is
        // already at 0.
        mRedeemCredits = MinExchangeCredits;
        mCreditsSeekBar.setProgress(0);
        mEndCredits.setText(""+maxcredits);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs again each time the fragment returns to the foreground, and EventBus
        // rejects a subscriber that is already registered.
        if(!mEventBus.isRegistered(this))
            mEventBus.register(this);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept from onAttach; the rest of the class uses getActivity() instead.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unsubscribe from listener
        mEventBus.unregister(this);
    }

    private void checkRedeemBtnStatus(int credits){
        // The credits > 0 test matters when the minimum is 0: a zero balance still leaves the
        // button disabled.
        if(credits > 0 && credits >= MinExchangeCredits)
            mRedeemBtn.setEnabled(true);
        else
            mRedeemBtn.setEnabled(false);
    }

    // To avoid having multiple dialogs
    private void showDialog(String dialogTag,Bundle extras){

        android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().
                beginTransaction();

        // Previous dialog fragment won't be in view after being dismissed
        android.support.v4.app.Fragment prev = getChildFragmentManager().findFragmentByTag(dialogTag);

        // If a dialog with this tag is already attached, it is only removed and no new one is
        // shown, so a repeated call with the same tag closes the first dialog.
        // Commits allow state loss: a credits update can arrive while the screen is stopped.
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }else{
            // Stays null for an unknown tag, in which case nothing is added and the transaction is
            // never committed.
            DialogFragment dialogFragment = null;

            // Showing the right dialog
            switch (dialogTag){
                case "RedeemIntroDialogFragment":
                    dialogFragment = new RedeemIntroDialogFragment();
                    Bundle b = new Bundle();
                    // The intro dialog gets the minimum as a string under CreditsExtra; the extras
                    // parameter is ignored for the intro and success dialogs.
                    b.putString("CreditsExtra", String.valueOf(MinExchangeCredits));
                    dialogFragment.setArguments(b);
                    break;
                case "RedeemSuccessDialogFrament":
                    dialogFragment = new RedeemSuccessDialogFrament();
                    break;
                case "RedeemFailureDialogFragment":
                    dialogFragment = new RedeemFailureDialogFragment();
                    // extras may be null, as when refreshCredits shows this dialog.
                    dialogFragment.setArguments(extras);
                    break;
            }

            if( null != dialogFragment)
                ft.add(dialogFragment, dialogTag).commitAllowingStateLoss();
        }
    }

    private void createDialogWrongConversionRate(){
        Bundle b = new Bundle();
        // Reuses the failure dialog, with the extra set to the conversion error case.
        b.putString("RedeemDialogExtra", "ConvertionError");
        showDialog("RedeemFailureDialogFragment",b);
    }

    //region *** Auxiliar Redeem method ****
    private void sendRedeemRequestAndDisableButton(){
        // Sends the current bar amount and the raw text of the wallet field; no format check
        // happens here.
        mOnRedeemListener.onRedeemSubmitted(
                mRedeemCredits,
                mWalletEditText.getText().toString());

        // Disabling the Redeem Button
        mRedeemBtn.setEnabled(false);
    }
    //endregion

    //region *** OnSeekBarChangeListener ***
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: with minimum 100 and progress 250, 350 credits are selected and all three
        // labels are recomputed.
        mRedeemCredits = MinExchangeCredits + progress;
        mCreditsTextView.setText(String.format(getString(R.string.credits_label), mRedeemCredits));
        double btc = (mRedeemCredits * mPreferences.getUserConversionRate());
        mBtcTextView.setText(String.format(getString(R.string.milli_bitcoin_label), btc));
        double euro = (btc * mPreferences.getUserRate()) / 1000;
        if (euro > 1)
            mEuroTextView.setText(String.format(getString(R.string.euro_aprox_label), euro));
        else
            mEuroTextView.setText(String.format(getString(R.string.eurocent_aprox_label), euro * 100));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // show only if the credits are not enough
        if(mPreferences.getUserCredits() < MinExchangeCredits){
            // Runs each time a drag ends while the balance is below the minimum. If the intro
            // dialog is still attached, showDialog removes it instead of showing another.
            showDialog("RedeemIntroDialogFragment",null);
        }
    }

    //endregion

    //region ********** BUTTON AND KEYBOARD LISTENER **********
    private View.OnClickListener setupOnRedeemClickListener(){
        View.OnClickListener res = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRedeemRequestAndDisableButton();
            }
        };
        return res;
    }

    private View.OnClickListener setupKeyboardOnClickListener(){
        View.OnClickListener res = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Paste plain text from the clipboard into the wallet field
                if( mClipboardManager.hasPrimaryClip() &&
                        mClipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)){
                    // Only the first clip item is used, replacing whatever the field held.
                    ClipData.Item item = mClipboardManager.getPrimaryClip().getItemAt(0);
                    mWalletEditText.setText(item.getText());
                }
            }
        };
        return res;
    }

    private TextView.OnEditorActionListener setupWalletOnEditorActionListener(){
        TextView.OnEditorActionListener res = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Masks out the flag bits of actionId so that only the action value is compared.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                        //do nothing
                        break;
                    case EditorInfo.IME_ACTION_NEXT:
                        //do nothing
                        break;
                    case EditorInfo.IME_ACTION_PREVIOUS:
                        //do nothing
                        break;
                    case EditorInfo.IME_ACTION_GO:
                        //do nothing
                        break;
                    case EditorInfo.IME_ACTION_SEARCH:
                        //do nothing
                        break;
                    case EditorInfo.IME_ACTION_SEND:
                        // Like the button, and only while it is enabled.
                        if (mRedeemBtn.isEnabled())
                            sendRedeemRequestAndDisableButton();
                        // The send action counts as handled even when the button is disabled, so
                        // the keyboard does not run its default behavior.
                        handled = true;
                        break;
                    case EditorInfo.IME_ACTION_NONE:
                        //do nothing
                        break;
                    case EditorInfo.IME_ACTION_DONE:
                        //do nothing
                        break;
                    default:
                        //do nothing
                }
                // Returning false for every other action leaves it to the system's default
                // handling.
                return handled;
            }
        };

        return res;
    }
    //endregion

    @Override
    public void onDialogPositiveButtonPressed(Class c) {
        // Confirming the intro dialog, which appears when the balance is too low, closes the whole
        // activity. Any other dialog resets the bar through initUI.
        if(c.equals(RedeemIntroDialogFragment.class)){
            getActivity().finish();
        }else{
            initUI();
        }
    }

    @Override
    public void onDialogNegativeButtonPressed(Class c) {
        //do nothing
    }
}
