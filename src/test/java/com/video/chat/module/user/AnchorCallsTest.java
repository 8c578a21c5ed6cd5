/*
 * Runs UserData and AnchorWithdrawData calls against the API server from ApiStubServer and checks
 * what each listener receives. Between steps it switches accounts with loginDevice. Every listener
 * appends one value to the shared answers list, and next blocks until a given count is reached.
 * The steps therefore run one after another, and each count is cumulative within a test until
 * answers is cleared. The last test also reads and overwrites the CacheModule entry that userInfo
 * keeps per path and user.
 */
package com.video.chat.module.user;

import static com.video.chat.test.StandInSession.await;
import static com.video.chat.test.StandInSession.loginDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.cache.CacheModule;
import com.video.chat.module.user.entity.ChatRecordsInfo;
import com.video.chat.module.user.entity.UseLikeInfo;
import com.video.chat.module.user.entity.UserInformationInfo;
import com.video.chat.module.user.entity.WithdrawInfo;
import com.video.chat.module.user.entity.WithdrawRecordInfo;
import com.video.chat.test.StandInSession;
import com.video.chat.util.HashUtil;

import com.yikt.tc.stub.server.ApiStubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Anchor-side calls of UserData and AnchorWithdrawData, and the local cache, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInSession.App.class)
public class AnchorCallsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** What the callbacks were handed, in order. */
    private final List<Object> answers = new ArrayList<>();

    @BeforeClass
    public static void startApiServer() throws Exception {
        ApiStubServer.start();
    }

    /** Logs out as the app does, which forgets the user's stored data and push token. */
    @After
    public void logout() {
        UserDataManager.ins().clear();
    }

    /**
     * Waits through await until at least count answers exist and returns the count-th, counting
     * from 1; a call that answers twice, as a cached read does, takes two counts.
     */
    private Object next(int count) {
        await(() -> answers.size() >= count);
        return answers.get(count - 1);
    }

    /**
     * Records the start time when working, 0L when not, a marker when forbidden and the errno as
     * an Integer on error, so assertions tell outcomes apart by type as well as value.
     */
    private final UserData.IAnchorWorkingListener working = new UserData.IAnchorWorkingListener() {
        @Override
        public void onSuccess(boolean isWork, long startTime) {
            answers.add(isWork ? startTime : 0L);
        }

        @Override
        public void onForbidden(long endTime) {
            answers.add("forbidden");
        }

        @Override
        public void onError(int errno, String errMsg) {
            answers.add(errno);
        }
    };

    /**
     * Shared by both tests that apply; success is recorded as the text applied and failure as the
     * boxed errno.
     */
    private final UserData.IAnchorApplyListener apply = new UserData.IAnchorApplyListener() {
        @Override
        public void onSuccess() {
            answers.add("applied");
        }

        @Override
        public void onError(int errno, String errMsg) {
            answers.add(errno);
        }
    };

    @Test
    public void anchorCallsHandTheServerAnswerToTheirCallbacks() {
        UserData userData = new UserData();
        // a new user likes an anchor, lists its likes and its chat records, and applies to be an anchor
        loginDevice("user-" + UUID.randomUUID());
        userData.anchorLike(context, "1002", new UserData.IAnchorLikeListener() {
            @Override
            public void onSuccess(boolean isLike) {
                answers.add(isLike);
            }

            @Override
            public void onError(int errno, String errMsg) {
                answers.add(errno);
            }
        }, false);
        // The first like by a new user reports isLike true.
        assertEquals(true, next(1));
        userData.anchorLike(context, 0, new UserData.IAnchorLikeListListener() {
            @Override
            public void onSuccess(ArrayList<UseLikeInfo> list, long createTime, int total) {
                answers.add(list.get(0).getUser().getUid() + "/" + total);
            }

            @Override
            public void onError(int errno, String errMsg) {
                answers.add(errno);
            }
        }, false);
        // The list holds the anchor just liked and a total of 1, since this user has liked no one
        // else.
        assertEquals("1002/1", next(2));
        userData.chatRecord(context, 0, new UserData.IOnChatRecordListener() {
            @Override
            public void onSuccess(ArrayList<ChatRecordsInfo> info, long recordTime) {
                answers.add(info);
            }

            @Override
            public void onError(int errno, String errMsg) {
                answers.add(errno);
            }
        }, false);
        // A user with no calls gets an empty record list, not an error.
        assertEquals(new ArrayList<>(), next(3));
        userData.anchorApply(context, "I sing", null, "Nova", null, "2", "PH", "22", "en", null, null, null, null, apply, false);
        assertEquals("applied", next(4));

        // seeded anchors: one starts and stops work and reads its online time, one with commission withdraws
        loginDevice("anchor-device-1003");
        // Cleared so the counts for this anchor start again at 1.
        answers.clear();
        userData.anchorWorkingState(context, working, false);
        assertEquals(0L, next(1));
        userData.anchorWorkingOn(context, working, false);
        // Working-on returns the new start time, which the next state read must repeat and
        // working-off must reset to 0L.
        long started = (Long) next(2);
        assertTrue(started > 0);
        userData.anchorWorkingState(context, working, false);
        assertEquals(started, next(3));
        userData.anchorWorkingOff(context, working, false);
        assertEquals(0L, next(4));
        userData.requestOnlineRecords(context, new UserData.IOnlineRecordsListener() {
            @Override
            public void onSuccess(long timeToday, long thirtyTime, long totalTime) {
                // Reduced to one boolean: the total is a whole multiple of 1000, at least today's
                // time, and equal to the thirty-day time for this account.
                answers.add(totalTime % 1000 == 0 && totalTime >= timeToday && thirtyTime == totalTime);
            }

            @Override
            public void onError(int errno, String errMsg) {
                answers.add(errno);
            }
        }, false);
        assertEquals(true, next(5));

        // answers is not cleared here, so this anchor's answers continue from 6.
        loginDevice("anchor-device-1001");
        AnchorWithdrawData withdrawData = new AnchorWithdrawData();
        withdrawData.requestWithdrawData(context, new AnchorWithdrawData.IOnWithdrawDataListener() {
            @Override
            public void onSuccess(WithdrawInfo info) {
                answers.add(info);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                answers.add(errCode);
            }
        });
        WithdrawInfo info = (WithdrawInfo) next(6);
        assertEquals("50", info.getCommissionPercentage());
        assertEquals("bank", info.getVendorsList().get(0).getVendorId());
        // Read before withdrawing, because the balance check below is relative to it.
        long commission = info.getCommission();
        withdrawData.applyWithdraw(context, 1000, "bank", "PH-0001", "PH", "Bank", "Nova", new AnchorWithdrawData.IOnWithdrawListener() {
            @Override
            public void onSuccess() {
                answers.add("withdrawn");
            }

            @Override
            public void onError(int errCode, String errMsg) {
                answers.add(errCode);
            }
        });
        assertEquals("withdrawn", next(7));
        // 1000 and the PH handling fee of 20
        assertEquals(commission - 1020, UserDataManager.ins().getCommission());
        withdrawData.requestWithdrawRecordData(context, 0, new AnchorWithdrawData.IOnWithdrawRecordListener() {
            @Override
            public void onSuccess(List<WithdrawRecordInfo> list) {
                answers.add(list.get(0).getAmount() + " " + list.get(0).getStatusText());
            }

            @Override
            public void onError(int errCode, String errMsg) {
                answers.add(errCode);
            }
        });
        // The first record shows the amount just applied for, still processing.
        assertEquals("1000 Processing", next(8));
    }

    @Test
    public void anErrorErrnoReachesTheFailureCallback() {
        // working state is for anchors only (400203); an anchor cannot apply again (100003)
        loginDevice("user-" + UUID.randomUUID());
        new UserData().anchorWorkingOn(context, working, false);
        // The int is boxed to Integer, matching the errno the listener stored, so assertEquals
        // compares values of the same type.
        assertEquals(400203, next(1));
        loginDevice("anchor-device-1004");
        // Only the description is given and all other fields are null; the refusal still arrives
        // through onError.
        new UserData().anchorApply(context, "again", null, null, null, null, null, null, null, null, null, null, null, apply, false);
        assertEquals(100003, next(2));
    }

    @Test
    public void userInformationIsCachedUnderItsKeyAndHandedBackFirst() {
        loginDevice("user-" + UUID.randomUUID());
        // Collects the isLocal flag of each onSuccess, in order.
        List<Boolean> local = new ArrayList<>();
        UserData.IOnUserInfoListener listener = new UserData.IOnUserInfoListener() {
            @Override
            public void onSuccess(UserInformationInfo info, boolean isLocal) {
                local.add(isLocal);
                answers.add(info.getUser().getNickname());
            }

            @Override
            public void onError(int errno, String errMsg) {
                answers.add(errno);
            }
        };
        // Nothing is stored yet on the first read, so only the network answer arrives, with
        // isLocal false.
        new UserData().userInfo(context, "1005", listener, false, true);
        assertEquals("Ana", next(1));
        // the second read hands the stored answer back before the network's
        new UserData().userInfo(context, "1005", listener, false, true);
        assertEquals("Ana", next(2));
        // Waits for the second answer of this read, the network one that follows the stored one.
        next(3);
        assertEquals(List.of(false, true, false), local);
        // The entry is keyed by HashUtil.md5String of the request path and by the user id.
        assertFalse(CacheModule.INSTANCE.getDataContent(
                new HashUtil().md5String("/api/user/information"), "1005").isEmpty());

        // a stored answer that is no profile is passed over, and the network's answer still comes
        CacheModule.INSTANCE.writeData(new HashUtil().md5String("/api/user/information"), "1005", "null");
        // This read yields only the network answer, so local grows by a single false.
        new UserData().userInfo(context, "1005", listener, false, true);
        assertEquals("Ana", next(4));
        assertEquals(List.of(false, true, false, false), local);
    }
}
