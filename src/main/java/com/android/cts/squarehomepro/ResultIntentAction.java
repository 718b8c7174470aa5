/*
 * Action that launches the stored Intent for its owner tile through
 * LaunchTargetHelper.launchIntent and returns that call's boolean result.
 */
package com.android.cts.squarehomepro;

import android.content.Intent;

public final class ResultIntentAction implements MainActivity.Action {

  public final Intent intent;
  public final BaseTile owner;

  public ResultIntentAction(BaseTile owner, Intent intent) {
    super();
    this.owner = owner;
    this.intent = intent;
  }

  public final boolean run() {
    return LaunchTargetHelper.launchIntent(this.owner, this.intent);
  }
}
