/*
 * Elects one primary app among the apps on the device that run this code, by exchanging
 * broadcasts. A run begins with start() and is a chain of handler messages 0 to 3, spaced by
 * delays. Message 0 clears the state and asks whether any app already is primary. Message 1 either
 * takes the first reply or broadcasts this app's random vote, and message 2 picks the best-scoring
 * candidate from the gathered votes as a temporary primary and asks again. Message 3 settles on a
 * reported primary, else on a reported temporary primary. Meanwhile the receiver answers other
 * apps' queries from mPrimaryApp and mTempPrimaryApp, and fills the reply lists and merged votes
 * that the handler steps read.
 */
package com.qihoo360.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.pushsdk.support.VoteInfo;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * 选举协议：各客户端通过广播相互协商，选出一个主应用
 */
public final class LeaderElection {
    /**
     * Created as a field initializer, so it exists before the constructor body runs. It holds the
     * election only weakly, so queued messages do not keep it alive, and handleMessage drops any
     * message once the election has been collected. The implicit no-argument Handler constructor
     * binds it to the Looper of the constructing thread.
     */
    private final ElectionHandler mHandler = new ElectionHandler(
            new WeakReference<LeaderElection>(this));

    private final Context mContext;
    /**
     * Base level added to a random number in each vote; see message 1.
     */
    private final int mVoteBase;
    /**
     * Votes heard during the current run, merged so each package appears once; cleared by message
     * 0.
     */
    private final ArrayList<VoteInfo> mVoteInfos = new ArrayList<VoteInfo>();
    /**
     * Primary app names reported in replies to either query; may hold duplicates; cleared by
     * message 0.
     */
    private final ArrayList<String> mResponsePrimaryApps = new ArrayList<String>();
    /**
     * Temporary primary names reported in replies to the second query only.
     */
    private final ArrayList<String> mResponseTempPrimaryApps = new ArrayList<String>();

    private final String mPackageName;

    /**
     * The elected package name, or null until a run settles; the receiver answers queries as
     * primary only when this equals this app's own package name.
     */
    private String mPrimaryApp;
    /**
     * Winner of the vote count in message 2; lets this app answer the second query as temporary
     * primary.
     */
    private String mTempPrimaryApp;

    /**
     * Guards stop() so the receiver is unregistered at most once, since unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    private boolean mRegistered;
    private PrimaryAppListener mListener;

    /**
     * 监听主APP的改变
     */
    public interface PrimaryAppListener {
        /**
         * Called with the chosen package name on the handler's thread, from message 1 or message
         * 3.
         */
        void onPrimaryAppChanged(String app);
    }

    /**
     * Registers for all five election actions at once, so this app answers other apps' queries
     * even while it runs no election of its own; the receiver stays registered until stop().
     */
    public LeaderElection(Context context, int level) {
        mContext = context;
        mVoteBase = level;
        mPackageName = context.getPackageName();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST");
        filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE");
        filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST2");
        filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE2");
        filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_VOTE");

        // Without a handler argument, onReceive runs on the main thread; if this object is also
        // built on the main thread, handler steps and receiver touch the lists on one thread
        // without locking.
        context.registerReceiver(mStatusReceiver, filter);
        mRegistered = true;
    }

    /**
     * Begins a run; message 0 resets all results before anything is asked.
     */
    public final void start() {
        mHandler.sendEmptyMessage(0);
    }

    public final void stop() {
        // Dropping every queued message ends a run in progress before any later step can broadcast
        // or notify.
        mHandler.removeCallbacksAndMessages(null);
        if (mRegistered) {
            mContext.unregisterReceiver(mStatusReceiver);
            mRegistered = false;
        }
    }

    private static final class ElectionHandler extends Handler {
        final WeakReference<LeaderElection> mOwner;

        public ElectionHandler(WeakReference<LeaderElection> elect) {
            mOwner = elect;
        }

        @Override
        public final void handleMessage(Message msg) {
            LeaderElection elect = mOwner.get();
            if (elect == null) {
                return;
            }

            switch (msg.what) {
                case 0: {
                    // Results of an earlier run are cleared before the new query goes out, so only
                    // replies heard from now on count.
                    elect.mPrimaryApp = null;
                    elect.mTempPrimaryApp = null;

                    elect.mVoteInfos.clear();
                    elect.mResponsePrimaryApps.clear();
                    elect.mResponseTempPrimaryApps.clear();

                    Intent intent = new Intent(
                            "com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST");
                    intent.putExtra(
                            "com.qihoo360.pushsdk.EXTRA_KEY_QUERY_REQUEST_FROM_APP",
                            elect.mPackageName);
                    elect.mContext.sendBroadcast(intent);

                    // Replies have three seconds to arrive before message 1 reads
                    // mResponsePrimaryApps.
                    elect.mHandler.sendEmptyMessageDelayed(1, 3 * 1000);
                    return;
                }

                case 1: {
                    // No app claimed to be primary, so this app joins a vote instead.
                    if (elect.mResponsePrimaryApps.isEmpty()) {
                        Intent intent = new Intent(
                                "com.qihoo360.pushsdk.ACTION_STATUS_VOTE");
                        intent.putExtra(
                                "com.qihoo360.pushsdk.EXTRA_KEY_VOTE_FROM_APP",
                                elect.mPackageName);

                        // The score is the base level plus a draw of 0 to 999, clamped to 0..999.
                        // Example: level 0 with draw 512 gives 512; level 600 with draw 700 gives
                        // 1300, clamped to 999; level -2000 always gives 0. A base of 999 or more
                        // therefore always votes 999.
                        int vote = elect.mVoteBase
                                + (new Random()).nextInt(1000);
                        if (vote > 999) {
                            vote = 999;
                        } else if (vote < 0) {
                            vote = 0;
                        }

                        // The vote travels as a one-element list under the vote result extra; the
                        // receiver merges such lists by package, and this app's own broadcast
                        // reaches its own receiver like any other.
                        VoteInfo info = new VoteInfo(elect.mPackageName,
                                vote);
                        ArrayList<VoteInfo> voteInfos = new ArrayList<VoteInfo>();
                        voteInfos.add(info);

                        intent.putParcelableArrayListExtra(
                                "com.qihoo360.pushsdk.EXTRA_KEY_VOTE_RESULT",
                                voteInfos);
                        elect.mContext.sendBroadcast(intent);
                        // Votes have three seconds to arrive before message 2 counts them.
                        elect.mHandler.sendEmptyMessageDelayed(2, 3 * 1000);
                    } else {
                        // Sorting by name makes the choice independent of reply order: with
                        // replies "com.b" then "com.a", "com.a" wins. The run ends here without
                        // voting.
                        Collections.sort(elect.mResponsePrimaryApps,
                                elect.mAppNameComparator);
                        elect.mPrimaryApp = elect.mResponsePrimaryApps.get(0);

                        if (elect.mListener != null)
                            elect.mListener
                                    .onPrimaryAppChanged(elect.mPrimaryApp);
                    }

                    break;
                }

                // Only entries whose candidate flag is set compete. The first candidate starts as
                // master, and a later one replaces it only with a strictly higher score() and a
                // different package, so ties keep the earliest merged entry. If no entry is a
                // candidate, mTempPrimaryApp stays null from message 0.
                case 2: {
                    VoteInfo master = null;
                    for (VoteInfo info : elect.mVoteInfos) {
                        if (!info.candidate)
                            continue;

                        if (master == null)
                            master = info;

                        if (!master.packageName.equals(info.packageName)) {
                            if (master.score() < info.score()) {
                                master = info;
                            }
                        }
                    }

                    if (master != null) {
                        elect.mTempPrimaryApp = master.packageName;
                    }

                    // query for merging result
                    Intent intent = new Intent(
                            "com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST2");
                    intent.putExtra(
                            "com.qihoo360.pushsdk.EXTRA_KEY_QUERY_REQUEST_FROM_APP2",
                            elect.mPackageName);
                    // Asked whether or not a temporary primary was found; replies can come from
                    // apps that are primary and from apps that are temporary primary.
                    elect.mContext.sendBroadcast(intent);

                    // Second-round replies have two seconds before message 3 decides.
                    elect.mHandler.sendEmptyMessageDelayed(3, 2 * 1000);
                    return;
                }

                case 3: {
                    // A reported primary beats any temporary primary, and in each list the lowest
                    // name by collation wins. If both lists are empty, mPrimaryApp stays null and
                    // no listener is called.
                    Collections.sort(elect.mResponsePrimaryApps,
                            elect.mAppNameComparator);
                    Collections.sort(elect.mResponseTempPrimaryApps,
                            elect.mAppNameComparator);

                    if (!elect.mResponsePrimaryApps.isEmpty()) {
                        elect.mPrimaryApp = elect.mResponsePrimaryApps.get(0);

                        if (elect.mListener != null)
                            elect.mListener
                                    .onPrimaryAppChanged(elect.mPrimaryApp);
                    } else if (!elect.mResponseTempPrimaryApps.isEmpty()) {
                        elect.mPrimaryApp = elect.mResponseTempPrimaryApps
                                .get(0);

                        if (elect.mListener != null)
                            elect.mListener
                                    .onPrimaryAppChanged(elect.mPrimaryApp);
                    }

                    break;
                }

                default:
                    break;
            }
        }

    }

    /**
     * Dispatches on the action; each branch either replies with a broadcast or appends to the
     * lists and votes that the handler steps read later.
     */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            // the first request
            if (action
                    .equals("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST")) {
                if (intent != null) {
                    // Only an app that holds the primary role itself answers, so the requester
                    // hears from the primary alone.
                    if (!TextUtils.isEmpty(mPrimaryApp)
                            && mPrimaryApp.equals(mPackageName)) {
                        Intent response = new Intent(
                                "com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE");
                        response.putExtra(
                                "com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP",
                                mPackageName);
                        response.putExtra(
                                "com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_PRIMARY_APP",
                                mPrimaryApp);
                        mContext.sendBroadcast(response);
                    }
                }
            } else if (action
                    .equals("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE")) {
                if (intent != null) {
                    intent.getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP");
                    String primaryApp = intent
                            .getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_PRIMARY_APP");

                    // Empty or missing names are skipped; a repeated reply adds the name again,
                    // which the later sort and get(0) tolerate.
                    if (!TextUtils.isEmpty(primaryApp)) {
                        mResponsePrimaryApps.add(primaryApp);
                    }
                }
            } else if (action
                    .equals("com.qihoo360.pushsdk.ACTION_STATUS_VOTE")) {
                if (intent != null) {
                    List<VoteInfo> voteInfos = intent
                            .getParcelableArrayListExtra("com.qihoo360.pushsdk.EXTRA_KEY_VOTE_RESULT");

                    if (voteInfos != null) {
                        // merge the vote info with same app
                        for (VoteInfo info0 : voteInfos) {
                            boolean find = false;
                            for (VoteInfo info1 : mVoteInfos) {
                                if (!info1.packageName.equals(info0.packageName))
                                    continue;

                                // Sums and counts add up, and the candidate flag is ORed, so a
                                // package stays a candidate once any vote marks it.
                                info1.voteSum += info0.voteSum;
                                info1.voteCount += info0.voteCount;

                                if (info0.candidate) {
                                    info1.candidate = true;
                                }

                                find = true;
                                break;
                            }

                            if (!find) {
                                // A package not yet seen is stored as the received object itself,
                                // so later votes for it are added into that object.
                                mVoteInfos.add(info0);
                            }
                        }
                    }
                }
            } else if (action
                    .equals("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST2")) {

                // only the primary or temp-primary app replies this message
                if (intent != null) {
                    // An app may answer twice, once as primary and once as temporary primary, each
                    // in its own broadcast carrying only one of the two names.
                    if (!TextUtils.isEmpty(mPrimaryApp)
                            && mPrimaryApp.equals(mPackageName)) {
                        Intent response = new Intent(
                                "com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE2");
                        response.putExtra(
                                "com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP2",
                                mPackageName);
                        response.putExtra(
                                "com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_PRIMARY_APP2",
                                mPrimaryApp);
                        mContext.sendBroadcast(response);
                    }

                    if (!TextUtils.isEmpty(mTempPrimaryApp)
                            && mTempPrimaryApp.equals(mPackageName)) {
                        Intent response = new Intent(
                                "com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE2");
                        response.putExtra(
                                "com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP2",
                                mPackageName);
                        response.putExtra(
                                "com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_TEMPPRIMARY_APP2",
                                mTempPrimaryApp);
                        mContext.sendBroadcast(response);
                    }
                }
            } else if (action
                    .equals("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE2")) {
                if (intent != null) {
                    intent.getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP2");
                    String primaryApp = intent
                            .getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_PRIMARY_APP2");

                    // Second-round primary names join the same list as first-round ones, so
                    // message 3 weighs them together.
                    if (!TextUtils.isEmpty(primaryApp)) {
                        mResponsePrimaryApps.add(primaryApp);
                    }

                    String tempPrimaryApp = intent
                            .getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_TEMPPRIMARY_APP2");

                    // Empty or missing temporary names are skipped, as with primary names.
                    if (!TextUtils.isEmpty(tempPrimaryApp)) {
                        mResponseTempPrimaryApps.add(tempPrimaryApp);
                    }
                }
            }
        }
    };

    /**
     * 按照名称排序
     */
    private final Comparator<String> mAppNameComparator = new Comparator<String>() {

        @Override
        public final int compare(String lhs, String rhs) {
            // Both names are lowercased and compared by collation keys for the China locale, with
            // a new Collator fetched on each call. Names that differ only in case compare equal,
            // and since Collections.sort is stable they keep their arrival order.
            Collator c = Collator.getInstance(Locale.CHINA);
            return c.getCollationKey(lhs.toLowerCase(Locale.CHINA))
                    .compareTo(c.getCollationKey(rhs.toLowerCase(Locale.CHINA)));
        }
    };
}
