/*
 * Holds typed references to the views of the main screen layout: a scroll view root with progress
 * bars, buttons, cards, a switch, five step rows and status texts. Instances come from inflate or
 * bind. inflate builds R.layout.activity_main, optionally attaches it to a parent and then hands
 * the root to bind. bind looks up each view by id under that root, stops at the first one that is
 * missing and throws, and otherwise passes them all to the private constructor, so every field of
 * an instance is non-null. Fields are final and set once, and the class keeps no other state.
 */
package ru.beldero.smsgate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import ru.beldero.smsgate.R;

/**
 * Immutable holder whose constructor is private, so every instance comes from bind and every
 * public field points into the same inflated tree.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the tree, kept private and exposed through getRoot; bind casts the view it receives to
   * ScrollView, so the layout's top element must be a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Fields are in alphabetical order of their ids, the same order used by the constructor
   * parameters and by the lookups in bind. This class only stores the views and sets no progress,
   * text, listeners or visibility on any of them.
   */
  @NonNull
  public final LinearProgressIndicator barDay;

  @NonNull
  public final LinearProgressIndicator barHour;

  /**
   * Buttons are typed MaterialButton, so the layout entries under these ids must be MaterialButton
   * or a subclass; any other type fails with ClassCastException during the lookup in bind.
   */
  @NonNull
  public final MaterialButton btnClearLog;

  @NonNull
  public final MaterialButton btnInboundAck;

  @NonNull
  public final MaterialButton btnJournalAck;

  @NonNull
  public final MaterialButton btnReport;

  @NonNull
  public final MaterialButton btnRun;

  @NonNull
  public final MaterialButton btnSetupEdit;

  /**
   * Like every field here, the cards are non-null by construction, because bind leaves before the
   * constructor if any id is absent.
   */
  @NonNull
  public final MaterialCardView cardAlert;

  @NonNull
  public final MaterialCardView cardLog;

  @NonNull
  public final MaterialCardView cardSetup;

  @NonNull
  public final MaterialCardView cardState;

  /**
   * Both containers are typed LinearLayout, so changing the container type in the layout must be
   * mirrored here and in bind.
   */
  @NonNull
  public final LinearLayout layoutSteps;

  @NonNull
  public final LinearLayout rowSetupDone;

  /**
   * Steps one to five each have a button, an icon and a subtitle text, declared in that order per
   * step; adding a step means three fields, three constructor parameters and three lookups in
   * bind, all in matching positions.
   */
  @NonNull
  public final MaterialButton step1Btn;

  @NonNull
  public final ImageView step1Icon;

  @NonNull
  public final TextView step1Sub;

  @NonNull
  public final MaterialButton step2Btn;

  @NonNull
  public final ImageView step2Icon;

  @NonNull
  public final TextView step2Sub;

  @NonNull
  public final MaterialButton step3Btn;

  @NonNull
  public final ImageView step3Icon;

  @NonNull
  public final TextView step3Sub;

  @NonNull
  public final MaterialButton step4Btn;

  @NonNull
  public final ImageView step4Icon;

  @NonNull
  public final TextView step4Sub;

  @NonNull
  public final MaterialButton step5Btn;

  @NonNull
  public final ImageView step5Icon;

  @NonNull
  public final TextView step5Sub;

  /**
   * The only switch in the layout, typed MaterialSwitch.
   */
  @NonNull
  public final MaterialSwitch swEnabled;

  @NonNull
  public final TextView tvAlert;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvInbound;

  @NonNull
  public final TextView tvLastRun;

  @NonNull
  public final TextView tvLimitsDay;

  @NonNull
  public final TextView tvLimitsHour;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvSetupDoneSub;

  @NonNull
  public final TextView tvSetupStep;

  @NonNull
  public final TextView tvStatusChip;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final TextView tvWatchdog;

  /**
   * The parameter list is positional, so a reordering here must be matched in the call at the end
   * of bind; swapping two parameters of the same type would still compile but wire the wrong
   * views.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView,
      @NonNull LinearProgressIndicator barDay, @NonNull LinearProgressIndicator barHour,
      @NonNull MaterialButton btnClearLog, @NonNull MaterialButton btnInboundAck,
      @NonNull MaterialButton btnJournalAck, @NonNull MaterialButton btnReport,
      @NonNull MaterialButton btnRun, @NonNull MaterialButton btnSetupEdit,
      @NonNull MaterialCardView cardAlert, @NonNull MaterialCardView cardLog,
      @NonNull MaterialCardView cardSetup, @NonNull MaterialCardView cardState,
      @NonNull LinearLayout layoutSteps, @NonNull LinearLayout rowSetupDone,
      @NonNull MaterialButton step1Btn, @NonNull ImageView step1Icon, @NonNull TextView step1Sub,
      @NonNull MaterialButton step2Btn, @NonNull ImageView step2Icon, @NonNull TextView step2Sub,
      @NonNull MaterialButton step3Btn, @NonNull ImageView step3Icon, @NonNull TextView step3Sub,
      @NonNull MaterialButton step4Btn, @NonNull ImageView step4Icon, @NonNull TextView step4Sub,
      @NonNull MaterialButton step5Btn, @NonNull ImageView step5Icon, @NonNull TextView step5Sub,
      @NonNull MaterialSwitch swEnabled, @NonNull TextView tvAlert, @NonNull TextView tvHint,
      @NonNull TextView tvInbound, @NonNull TextView tvLastRun, @NonNull TextView tvLimitsDay,
      @NonNull TextView tvLimitsHour, @NonNull TextView tvLog, @NonNull TextView tvSetupDoneSub,
      @NonNull TextView tvSetupStep, @NonNull TextView tvStatusChip, @NonNull TextView tvVersion,
      @NonNull TextView tvWatchdog) {
    // Plain assignments with no checks, because bind has already rejected every null lookup.
    this.rootView = rootView;
    this.barDay = barDay;
    this.barHour = barHour;
    this.btnClearLog = btnClearLog;
    this.btnInboundAck = btnInboundAck;
    this.btnJournalAck = btnJournalAck;
    this.btnReport = btnReport;
    this.btnRun = btnRun;
    this.btnSetupEdit = btnSetupEdit;
    this.cardAlert = cardAlert;
    this.cardLog = cardLog;
    this.cardSetup = cardSetup;
    this.cardState = cardState;
    this.layoutSteps = layoutSteps;
    this.rowSetupDone = rowSetupDone;
    this.step1Btn = step1Btn;
    this.step1Icon = step1Icon;
    this.step1Sub = step1Sub;
    this.step2Btn = step2Btn;
    this.step2Icon = step2Icon;
    this.step2Sub = step2Sub;
    this.step3Btn = step3Btn;
    this.step3Icon = step3Icon;
    this.step3Sub = step3Sub;
    this.step4Btn = step4Btn;
    this.step4Icon = step4Icon;
    this.step4Sub = step4Sub;
    this.step5Btn = step5Btn;
    this.step5Icon = step5Icon;
    this.step5Sub = step5Sub;
    this.swEnabled = swEnabled;
    this.tvAlert = tvAlert;
    this.tvHint = tvHint;
    this.tvInbound = tvInbound;
    this.tvLastRun = tvLastRun;
    this.tvLimitsDay = tvLimitsDay;
    this.tvLimitsHour = tvLimitsHour;
    this.tvLog = tvLog;
    this.tvSetupDoneSub = tvSetupDoneSub;
    this.tvSetupStep = tvSetupStep;
    this.tvStatusChip = tvStatusChip;
    this.tvVersion = tvVersion;
    this.tvWatchdog = tvWatchdog;
  }

  /**
   * Returns the ScrollView stored at construction, as the ViewBinding contract requires; it is the
   * view to pass to setContentView or add to a container.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with parent null and attachToParent false, so the returned root has no parent and no
   * layout params taken from one.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, since addView is then called on it directly.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when the caller asked for it; passing the
    // parent still lets it build layout params for the root, and attaching is done by hand on the
    // next lines.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching happens before bind, but bind searches only under root, so this order does not
    // change which views are found.
    if (attachToParent) {
      parent.addView(root);
    }
    // If a required id is missing, bind throws after root may already have been added to parent,
    // leaving it attached.
    return bind(root);
  }

  /**
   * Can also be called directly on a view inflated elsewhere, as long as that view is a ScrollView
   * that contains every id looked up below.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Labeled block: each failed lookup breaks out with id still holding the id that failed, so
    // the code after the block can name the missing view without a flag per view.
    missingId: {
      // id is overwritten before every lookup; when several views are missing, the first one in
      // this sequence is the one reported.
      id = R.id.barDay;
      // findChildViewById searches the children of rootView, not rootView itself, and returns null
      // when nothing matches; the assignment casts the result to the declared type.
      LinearProgressIndicator barDay = ViewBindings.findChildViewById(rootView, id);
      if (barDay == null) {
        // Skips all remaining lookups and the constructor; control resumes after the block.
        break missingId;
      }

      id = R.id.barHour;
      LinearProgressIndicator barHour = ViewBindings.findChildViewById(rootView, id);
      if (barHour == null) {
        break missingId;
      }

      id = R.id.btnClearLog;
      MaterialButton btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnInboundAck;
      MaterialButton btnInboundAck = ViewBindings.findChildViewById(rootView, id);
      if (btnInboundAck == null) {
        break missingId;
      }

      id = R.id.btnJournalAck;
      MaterialButton btnJournalAck = ViewBindings.findChildViewById(rootView, id);
      if (btnJournalAck == null) {
        break missingId;
      }

      id = R.id.btnReport;
      MaterialButton btnReport = ViewBindings.findChildViewById(rootView, id);
      if (btnReport == null) {
        break missingId;
      }

      id = R.id.btnRun;
      MaterialButton btnRun = ViewBindings.findChildViewById(rootView, id);
      if (btnRun == null) {
        break missingId;
      }

      id = R.id.btnSetupEdit;
      MaterialButton btnSetupEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnSetupEdit == null) {
        break missingId;
      }

      id = R.id.cardAlert;
      MaterialCardView cardAlert = ViewBindings.findChildViewById(rootView, id);
      if (cardAlert == null) {
        break missingId;
      }

      id = R.id.cardLog;
      MaterialCardView cardLog = ViewBindings.findChildViewById(rootView, id);
      if (cardLog == null) {
        break missingId;
      }

      id = R.id.cardSetup;
      MaterialCardView cardSetup = ViewBindings.findChildViewById(rootView, id);
      if (cardSetup == null) {
        break missingId;
      }

      id = R.id.cardState;
      MaterialCardView cardState = ViewBindings.findChildViewById(rootView, id);
      if (cardState == null) {
        break missingId;
      }

      id = R.id.layoutSteps;
      LinearLayout layoutSteps = ViewBindings.findChildViewById(rootView, id);
      if (layoutSteps == null) {
        break missingId;
      }

      id = R.id.rowSetupDone;
      LinearLayout rowSetupDone = ViewBindings.findChildViewById(rootView, id);
      if (rowSetupDone == null) {
        break missingId;
      }

      // From here the five step rows are looked up as button, icon and subtitle per step, matching
      // the field order.
      id = R.id.step1Btn;
      MaterialButton step1Btn = ViewBindings.findChildViewById(rootView, id);
      if (step1Btn == null) {
        break missingId;
      }

      id = R.id.step1Icon;
      ImageView step1Icon = ViewBindings.findChildViewById(rootView, id);
      if (step1Icon == null) {
        break missingId;
      }

      id = R.id.step1Sub;
      TextView step1Sub = ViewBindings.findChildViewById(rootView, id);
      if (step1Sub == null) {
        break missingId;
      }

      id = R.id.step2Btn;
      MaterialButton step2Btn = ViewBindings.findChildViewById(rootView, id);
      if (step2Btn == null) {
        break missingId;
      }

      id = R.id.step2Icon;
      ImageView step2Icon = ViewBindings.findChildViewById(rootView, id);
      if (step2Icon == null) {
        break missingId;
      }

      id = R.id.step2Sub;
      TextView step2Sub = ViewBindings.findChildViewById(rootView, id);
      if (step2Sub == null) {
        break missingId;
      }

      id = R.id.step3Btn;
      MaterialButton step3Btn = ViewBindings.findChildViewById(rootView, id);
      if (step3Btn == null) {
        break missingId;
      }

      id = R.id.step3Icon;
      ImageView step3Icon = ViewBindings.findChildViewById(rootView, id);
      if (step3Icon == null) {
        break missingId;
      }

      id = R.id.step3Sub;
      TextView step3Sub = ViewBindings.findChildViewById(rootView, id);
      if (step3Sub == null) {
        break missingId;
      }

      id = R.id.step4Btn;
      MaterialButton step4Btn = ViewBindings.findChildViewById(rootView, id);
      if (step4Btn == null) {
        break missingId;
      }

      id = R.id.step4Icon;
      ImageView step4Icon = ViewBindings.findChildViewById(rootView, id);
      if (step4Icon == null) {
        break missingId;
      }

      id = R.id.step4Sub;
      TextView step4Sub = ViewBindings.findChildViewById(rootView, id);
      if (step4Sub == null) {
        break missingId;
      }

      id = R.id.step5Btn;
      MaterialButton step5Btn = ViewBindings.findChildViewById(rootView, id);
      if (step5Btn == null) {
        break missingId;
      }

      id = R.id.step5Icon;
      ImageView step5Icon = ViewBindings.findChildViewById(rootView, id);
      if (step5Icon == null) {
        break missingId;
      }

      id = R.id.step5Sub;
      TextView step5Sub = ViewBindings.findChildViewById(rootView, id);
      if (step5Sub == null) {
        break missingId;
      }

      id = R.id.swEnabled;
      MaterialSwitch swEnabled = ViewBindings.findChildViewById(rootView, id);
      // Example: if the layout lacked swEnabled, id would equal R.id.swEnabled when this break
      // runs, the message below would name it, and the views found so far would be discarded.
      if (swEnabled == null) {
        break missingId;
      }

      id = R.id.tvAlert;
      TextView tvAlert = ViewBindings.findChildViewById(rootView, id);
      if (tvAlert == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvInbound;
      TextView tvInbound = ViewBindings.findChildViewById(rootView, id);
      if (tvInbound == null) {
        break missingId;
      }

      id = R.id.tvLastRun;
      TextView tvLastRun = ViewBindings.findChildViewById(rootView, id);
      if (tvLastRun == null) {
        break missingId;
      }

      id = R.id.tvLimitsDay;
      TextView tvLimitsDay = ViewBindings.findChildViewById(rootView, id);
      if (tvLimitsDay == null) {
        break missingId;
      }

      id = R.id.tvLimitsHour;
      TextView tvLimitsHour = ViewBindings.findChildViewById(rootView, id);
      if (tvLimitsHour == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvSetupDoneSub;
      TextView tvSetupDoneSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSetupDoneSub == null) {
        break missingId;
      }

      id = R.id.tvSetupStep;
      TextView tvSetupStep = ViewBindings.findChildViewById(rootView, id);
      if (tvSetupStep == null) {
        break missingId;
      }

      id = R.id.tvStatusChip;
      TextView tvStatusChip = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusChip == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Last lookup; getting past this check means the view for every field was found.
      id = R.id.tvWatchdog;
      TextView tvWatchdog = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchdog == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ScrollView; because it runs only
      // after every lookup has passed, missing ids are reported before a wrong root type.
      return new ActivityMainBinding((ScrollView) rootView, barDay, barHour, btnClearLog,
          btnInboundAck, btnJournalAck, btnReport, btnRun, btnSetupEdit, cardAlert, cardLog,
          cardSetup, cardState, layoutSteps, rowSetupDone, step1Btn, step1Icon, step1Sub, step2Btn,
          step2Icon, step2Sub, step3Btn, step3Icon, step3Sub, step4Btn, step4Icon, step4Sub,
          step5Btn, step5Icon, step5Sub, swEnabled, tvAlert, tvHint, tvInbound, tvLastRun,
          tvLimitsDay, tvLimitsHour, tvLog, tvSetupDoneSub, tvSetupStep, tvStatusChip, tvVersion,
          tvWatchdog);
    }
    // Reached only through a break; getResourceName turns the numeric id into a package:type/entry
    // name, for example ending in id/tvHint when tvHint was the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException carries the fixed prefix plus that name, and the caller receives no
    // partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
