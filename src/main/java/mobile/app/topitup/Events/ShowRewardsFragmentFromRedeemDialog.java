/*
 * Empty marker event: subscribers react to its type alone, with no data.
 */
package mobile.app.topitup.Events;

public class ShowRewardsFragmentFromRedeemDialog {
}
