/*
 * Exercises the request store against a temporary directory through a shared fixture: one group
 * holding two requests, the first of which sets most request fields. The tests read the data back
 * through a fresh store on the same directory, keep an unsaved edit apart with temporarySave, and
 * export the group to JSON and to a zip before importing both again. Equality of requests is the
 * yardstick throughout, so every field set in the fixture must survive each round trip.
 */
package io.toro.coder.httpclient.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.auth.AbstractAuth.AuthType;
import io.toro.coder.httpclient.request.auth.OAuth1;
import io.toro.coder.httpclient.request.body.AbstractHttpBody.BodyType;
import io.toro.coder.httpclient.request.body.FormDataBody;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.request.pair.NameValuePair.PairType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpRequestStoreTest {

    @TempDir
    Path dir;

    /**
     * Saves each request with the group's id before saving the group that lists them, and returns
     * the group as it was built.
     */
    private RequestGroup savedGroup(HttpRequestStore store) throws Exception {
        RequestGroup group = store.createGroup();
        group.setName("Group 1");
        group.setDescription("*notes*");
        HttpRequest first = store.createRequest();
        first.setName("first");
        first.setHttpMethod(HttpRequest.HttpMethod.POST);
        first.setUrl("http://[[host]]/users/{id}?q=1");
        first.getParameters().add(new NameValuePair("id", "7", PairType.PATH));
        first.getHeaders().add(new NameValuePair("Accept", "text/plain", PairType.HEADER));
        // A disabled header, a form-data file part, raw text left behind under another body type
        // and a fixed OAuth1 timestamp each test a separate piece of state the store must keep.
        first.getHeaders().get(0).setEnabled(false);
        first.setBodyType(BodyType.FORM_DATA);
        NameValuePair file = new NameValuePair("upload", "/tmp/a.txt", PairType.FORM);
        file.setValueType(NameValuePair.ValueType.FILE);
        ((FormDataBody) first.getBody()).getData().add(file);
        first.getRawTextBody().setRawText("kept while inactive");
        first.setAuthType(AuthType.OAUTH1);
        ((OAuth1) first.getAuth()).setTimestamp(42);
        HttpRequest second = store.createRequest();
        second.setName("second");
        for (HttpRequest request : List.of(first, second)) {
            request.setGroupId(group.getId());
            store.saveRequest(request);
            group.getRequests().add(request);
        }
        store.saveGroup(group);
        return group;
    }

    @Test
    void savedGroupsAndRequestsAreFoundAgain() throws Exception {
        RequestGroup group = savedGroup(new HttpRequestStore(dir));
        // A second store on the same directory, so the group can be found only through what the
        // first store wrote there.
        HttpRequestStore store = new HttpRequestStore(dir);

        List<RequestGroup> groups = store.getGroups();
        assertEquals(1, groups.size());
        RequestGroup found = groups.get(0);
        assertEquals(List.of(group.getId(), "Group 1", "*notes*"),
                List.of(found.getId(), found.getName(), found.getDescription()));
        // List equality, so the requests must come back in the order they were added and equal
        // field by field.
        assertEquals(group.getRequests(), found.getRequests());
        for (HttpRequest request : found.getRequests()) {
            assertEquals(group.getId(), request.getGroupId());
        }
        HttpRequest first = group.getRequests().get(0);
        assertEquals(first, store.findRequest(first.getId()).orElseThrow());
        // An unknown id gives an empty Optional, not an exception.
        assertTrue(store.findRequest("unknown").isEmpty());
    }

    @Test
    void temporarySaveKeepsTheEditApartUntilSaved() throws Exception {
        HttpRequestStore store = new HttpRequestStore(dir);
        HttpRequest saved = savedGroup(store).getRequests().get(1);
        HttpRequest edited = saved.clone();
        edited.setUrl("http://example.com/edited");

        // The edit is found through findTemporaryRequest, while findRequest still returns the
        // saved version.
        store.temporarySave(edited);
        assertEquals(edited, store.findTemporaryRequest(saved.getId()).orElseThrow());
        assertEquals(saved, store.findRequest(saved.getId()).orElseThrow());

        store.saveRequest(edited);
        // A full save clears the temporary copy and puts the edit in its place.
        assertTrue(store.findTemporaryRequest(saved.getId()).isEmpty());
        assertEquals(edited, store.findRequest(saved.getId()).orElseThrow());
    }

    @Test
    void exportedGroupsAreImportedUnderNewIdsAsJsonAndZip() throws Exception {
        HttpRequestStore store = new HttpRequestStore(dir);
        RequestGroup group = savedGroup(store);

        ByteArrayOutputStream json = new ByteArrayOutputStream();
        store.exportGroups(Set.of(group), json);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream zipStream = new ZipOutputStream(zip);
        zipStream.putNextEntry(new ZipEntry("out.requests"));
        store.exportGroups(Set.of(group), zipStream); // must finish the zip: nobody else closes it

        // The same importGroups call reads both the plain JSON and the zip bytes.
        for (byte[] exported : List.of(json.toByteArray(), zip.toByteArray())) {
            RequestGroup imported = store.importGroups(new ByteArrayInputStream(exported)).get(0);
            assertNotEquals(group.getId(), imported.getId());
            assertEquals(group.getName(), imported.getName());
            assertEquals(group.getDescription(), imported.getDescription());
            assertEquals(group.getRequests().size(), imported.getRequests().size());
            for (int i = 0; i < group.getRequests().size(); i++) {
                // Works on a clone, so restoring the old id does not change the imported request.
                // The equality check that follows then shows that only the ids changed.
                HttpRequest request = imported.getRequests().get(i).clone();
                assertNotEquals(group.getRequests().get(i).getId(), request.getId());
                assertEquals(imported.getId(), request.getGroupId());
                request.setId(group.getRequests().get(i).getId());
                assertEquals(group.getRequests().get(i), request);
            }
            // Import also saves, so a fresh store on the directory finds the new group with both
            // of its requests.
            assertTrue(new HttpRequestStore(dir).getGroups().stream()
                    .anyMatch(g -> g.getId().equals(imported.getId()) && g.getRequests().size() == 2));
        }
    }
}
