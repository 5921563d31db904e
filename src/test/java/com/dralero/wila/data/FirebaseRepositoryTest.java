package com.dralero.wila.data;

import android.util.Pair;

import com.dralero.wila.TestSession;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import static com.dralero.wila.TestSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRepositoryTest {

    private FirebaseRepository repository;

    @Before
    public void setUp() {
        TestSession.signIn();
        repository = new FirebaseRepository(new FacebookUserRepository(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void saveGivesANewKeyAtOnceAndTheSignedInUserOnlyWhenUidIsMissing() {
        MeanderList list = new MeanderList();
        list.setTitle("Dinner spots");
        repository.saveList(list);
        assertNotNull(list.getKey());

        Place place = new Place(list.getKey());
        place.setName("Tartine Bakery");
        place.setUid("uid_1002");
        repository.savePlace(place);

        MeanderList savedList = await(repository.getList(list.getKey()));
        assertEquals("Dinner spots", savedList.getTitle());
        assertEquals("uid_1001", savedList.getUid());
        Place savedPlace = await(repository.getPlace(place.getKey()));
        assertEquals(list.getKey(), savedPlace.getListKey());
        assertEquals("uid_1002", savedPlace.getUid());
    }

    @Test
    public void observedListAndPlaceCompleteWhenTheListIsDeleted() {
        TestObserver<MeanderList> list = repository.observeList("-Lsam-sf-eats").test();
        TestObserver<Place> place = repository.observePlace("-Lsam-tartine").test();
        TestSession.idle();
        list.assertValueCount(1).assertNotComplete();
        place.assertValueCount(1).assertNotComplete();

        repository.deleteList(list.values().get(0));
        TestSession.idle();

        list.assertValueCount(1).assertComplete();
        place.assertValueCount(1).assertComplete();
        assertTrue(await(repository.observePlaces("-Lsam-sf-eats").firstElement()).isEmpty());
        assertNotNull(await(repository.getPlace("-Lsam-ggp")));
    }

    @Test
    public void eachListIsPairedWithItsOwnerAndOneWithoutAnOwnerIsLeftOut() {
        MeanderList sams = await(repository.getList("-Lsam-park-day"));
        MeanderList kims = await(repository.getList("-Lkim-oakland"));
        MeanderList orphan = new MeanderList();
        orphan.setUid("uid_9999");

        TestObserver<Pair<MeanderList, FacebookUser>> pairs =
                repository.attachUserToLists(Observable.just(sams, orphan, kims)).test();
        TestSession.idleUntil(pairs::isTerminated);

        pairs.assertValueCount(2);
        assertEquals("A day in the park", pairs.values().get(0).first.getTitle());
        assertEquals("Sam Lee", pairs.values().get(0).second.name);
        assertEquals("Oakland afternoon", pairs.values().get(1).first.getTitle());
        assertEquals("Kim Park", pairs.values().get(1).second.name);
    }

    @Test
    public void facebookIdsAndUidsMapBothWaysThroughSaveUser() {
        repository.saveUser("7777");
        TestSession.idle();

        assertEquals("uid_1001", await(repository.getUidByFacebookId("7777")));
        assertEquals("7777", await(repository.getFacebookId("uid_1001")));
        assertEquals("uid_1003", await(repository.getUidByFacebookId("1003")));
        assertNull(await(repository.getUidByFacebookId("1001")));
        assertNull(await(repository.getFacebookId("uid_9999")));
    }

    @Test
    public void deletingAllListsThenTheAccountLeavesOthersDataAndSignsOut() {
        TestObserver<Void> deletion = repository.deleteAllLists().andThen(repository.deleteAccount()).test();
        TestSession.idleUntil(deletion::isTerminated);

        deletion.assertComplete();
        assertNull(repository.getUid());
        assertTrue(await(repository.observeLists("uid_1001").firstElement()).isEmpty());
        assertNull(await(repository.getPlace("-Lalex-tartine")));
        assertNull(await(repository.getFacebookId("uid_1001")));
        List<MeanderList> sams = await(repository.observeLists("uid_1002").firstElement());
        assertEquals(2, sams.size());

        TestObserver<Void> signedOut = repository.deleteAllLists().test();
        signedOut.assertError(IllegalStateException.class);
    }
}
