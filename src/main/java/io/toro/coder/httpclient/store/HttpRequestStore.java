package io.toro.coder.httpclient.store;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Keeps requests and groups as JSON files in a directory: {@code requests/<id>.json},
 * {@code groups/<id>.json} (a group with the ids of its requests, in order) and
 * {@code temp/<id>.json} (edited copies of dirty tabs). Called on the UI thread.
 */
public class HttpRequestStore {

    private static final Logger logger = LoggerFactory.getLogger(HttpRequestStore.class);
    /**
     * Only letters, digits, '_' and '-', so an id can't carry a path separator or ".." out of its
     * directory. A UUID matches.
     */
    private static final String ID_PATTERN = "[\\w-]+";

    /** A group as saved: its requests by id. */
    private static class GroupFile {
        public String id;
        public String name;
        public String description;
        public List<String> requestIds = new ArrayList<>();
    }

    private final Path requestsDir;
    private final Path groupsDir;
    private final Path tempDir;
    // Only annotated members are stored; the models' observable lists are filled in place through their getters.
    private final ObjectMapper mapper = JsonMapper.builder()
            .visibility(PropertyAccessor.ALL, Visibility.NONE)
            .visibility(PropertyAccessor.FIELD, Visibility.PUBLIC_ONLY)
            .disable(MapperFeature.INFER_PROPERTY_MUTATORS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .addModule(new SimpleModule().addAbstractTypeMapping(IObservableList.class, WritableList.class))
            .build();

    /**
     * Nothing is created here; write makes each directory on first use.
     */
    public HttpRequestStore(Path dataDir) {
        requestsDir = dataDir.resolve("requests");
        groupsDir = dataDir.resolve("groups");
        tempDir = dataDir.resolve("temp");
    }

    /** A new unsaved request with a fresh id. */
    public HttpRequest createRequest() {
        return new HttpRequest(newId());
    }

    /** A new unsaved group with a fresh id. */
    public RequestGroup createGroup() {
        return new RequestGroup(newId());
    }

    /** A deep copy under a fresh id; not saved. */
    public HttpRequest cloneRequest(HttpRequest request) {
        // A new id, so saving the copy never overwrites the original's file.
        HttpRequest copy = request.clone();
        copy.setId(newId());
        return copy;
    }

    /** Saves the request and drops its temporary copy. */
    public void saveRequest(HttpRequest request) throws IOException {
        write(file(requestsDir, request.getId()), request);
        // Deleted only after the saved file is in place, so a failed write keeps the temporary
        // copy.
        Files.deleteIfExists(file(tempDir, request.getId()));
    }

    /** Saves the group with the ids of its requests; the requests are saved apart. */
    public void saveGroup(RequestGroup group) throws IOException {
        GroupFile groupFile = new GroupFile();
        groupFile.id = group.getId();
        groupFile.name = group.getName();
        groupFile.description = group.getDescription();
        // Only ids are written, so each request must be saved on its own. Ids whose file is
        // missing are skipped when loading.
        group.getRequests().forEach(request -> groupFile.requestIds.add(request.getId()));
        write(file(groupsDir, group.getId()), groupFile);
    }

    /** Saves an edited copy of the request apart from the saved one. */
    public void temporarySave(HttpRequest request) throws IOException {
        write(file(tempDir, request.getId()), request);
    }

    public Optional<HttpRequest> findRequest(String id) {
        return read(requestsDir, id);
    }

    public Optional<HttpRequest> findTemporaryRequest(String id) {
        return read(tempDir, id);
    }

    /** The saved groups, by name, each with its saved requests in order. */
    public List<RequestGroup> getGroups() throws IOException {
        // A missing groups directory means no groups, not an error.
        if (!Files.isDirectory(groupsDir)) {
            return new ArrayList<>();
        }
        List<RequestGroup> groups = new ArrayList<>();
        try (Stream<Path> files = Files.list(groupsDir)) {
            // Only .json files, so a .tmp left by an interrupted write is skipped.
            for (Path path : files.filter(p -> p.toString().endsWith(".json")).collect(Collectors.toList())) {
                // One unreadable group file fails the whole load with IOException.
                GroupFile groupFile = mapper.readValue(path.toFile(), GroupFile.class);
                RequestGroup group = new RequestGroup(groupFile.id);
                group.setName(groupFile.name);
                group.setDescription(groupFile.description);
                for (String requestId : groupFile.requestIds) {
                    // A request whose file is missing or unreadable is left out. Each loaded
                    // request gets this group's id.
                    findRequest(requestId).ifPresent(request -> {
                        request.setGroupId(group.getId());
                        group.getRequests().add(request);
                    });
                }
                groups.add(group);
            }
        }
        // Ties on name are broken by id, so the order is stable between loads.
        groups.sort(Comparator.comparing(RequestGroup::getName).thenComparing(RequestGroup::getId));
        return groups;
    }

    /** Deletes the group and its requests. */
    public void deleteGroup(RequestGroup group) {
        // Takes the ids in memory and in the saved file together. Requests added but not saved,
        // and those removed but still listed, are both deleted; a repeated id is harmless.
        List<String> ids = group.getRequests().stream().map(HttpRequest::getId).collect(Collectors.toList());
        try {
            Path path = file(groupsDir, group.getId());
            if (Files.exists(path)) {
                ids.addAll(mapper.readValue(path.toFile(), GroupFile.class).requestIds);
            }
            Files.deleteIfExists(path);
        }
        catch (IOException e) {
            // Logged, not thrown, so the requests below are still deleted.
            logger.error("Failed to delete request group " + group.getId(), e);
        }
        ids.forEach(this::deleteRequest);
    }

    /** Deletes the saved request and its temporary copy. */
    public void deleteRequest(String id) {
        try {
            Files.deleteIfExists(file(requestsDir, id));
            Files.deleteIfExists(file(tempDir, id));
        }
        catch (IOException e) {
            // Also catches the IOException that file() throws for an invalid id.
            logger.error("Failed to delete request " + id, e);
        }
    }

    /** Writes the groups with their requests as JSON, and closes the stream. */
    public void exportGroups(Collection<RequestGroup> groups, OutputStream out) throws IOException {
        // The caller's stream is closed even when writing fails.
        try (OutputStream stream = out) {
            // Written through the groups' annotated getters, so each group carries its full
            // requests, not just ids.
            mapper.writerWithDefaultPrettyPrinter().writeValue(stream, new ArrayList<>(groups));
        }
    }

    /**
     * Reads groups written by {@link #exportGroups}, as JSON or as a zip holding it, and saves them
     * and their requests under new ids.
     */
    public List<RequestGroup> importGroups(InputStream in) throws IOException {
        InputStream stream = new BufferedInputStream(in);
        stream.mark(2);
        // A zip file starts with "PK"; anything else is read as plain JSON. The mark covers these
        // two bytes, so reset rewinds to the start.
        boolean zip = stream.read() == 'P' && stream.read() == 'K';
        stream.reset();
        if (zip) {
            ZipInputStream zipStream = new ZipInputStream(stream);
            ZipEntry entry;
            // Only the first non-directory entry is read; later entries are ignored.
            while ((entry = zipStream.getNextEntry()) != null && entry.isDirectory()) {
                // skip directories
            }
            if (entry == null) {
                throw new IOException("The zip file holds no exported requests");
            }
            stream = zipStream;
        }
        List<RequestGroup> imported = mapper.readValue(stream, new TypeReference<List<RequestGroup>>() {
        });
        List<RequestGroup> groups = new ArrayList<>();
        for (RequestGroup source : imported) {
            // Everything gets a new id, so an import never overwrites stored files, and importing
            // twice gives two copies.
            RequestGroup group = createGroup();
            group.setName(source.getName());
            group.setDescription(source.getDescription());
            for (HttpRequest request : source.getRequests()) {
                HttpRequest copy = cloneRequest(request);
                copy.setGroupId(group.getId());
                // Each request is saved before its group, so a failure partway leaves the saved
                // requests without a group file.
                saveRequest(copy);
                group.getRequests().add(copy);
            }
            saveGroup(group);
            groups.add(group);
        }
        return groups;
    }

    private static String newId() {
        // A random UUID of hex digits and hyphens, which always matches ID_PATTERN.
        return UUID.randomUUID().toString();
    }

    private static Path file(Path dir, String id) throws IOException {
        // Checked before any path is built, so a bad id never reaches the file system.
        if (id == null || !id.matches(ID_PATTERN)) {
            throw new IOException("Invalid id: " + id);
        }
        return dir.resolve(id + ".json");
    }

    private void write(Path path, Object value) throws IOException {
        Files.createDirectories(path.getParent());
        // Written to a sibling .tmp and moved over the target in one step, so a reader never sees
        // a half-written file. ATOMIC_MOVE throws where the file system can't move atomically.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        mapper.writeValue(tmp.toFile(), value);
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private Optional<HttpRequest> read(Path dir, String id) {
        // An invalid or missing id gives empty, not an error. A parse failure is logged and also
        // gives empty.
        if (id == null || !id.matches(ID_PATTERN) || !Files.exists(dir.resolve(id + ".json"))) {
            return Optional.empty();
        }
        try {
            return Optional.of(mapper.readValue(dir.resolve(id + ".json").toFile(), HttpRequest.class));
        }
        catch (IOException e) {
            logger.error("Failed to read request " + id, e);
            return Optional.empty();
        }
    }
}
