/*
 * Stand-in for the platform's JSON server, for tests and manual runs (see StubServer): the store
 * behind its sync call. Not the platform's code; written from the app's sync client.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Tags, items and media of the shared catalog (owner 0, every feature) and of each user (owner =
 * the user's group, the feature it was synced under). Every row keeps the time it last changed;
 * a sync returns what changed after the client's last sync date. Item-to-tag links are kept apart
 * from the rows, so a shared catalog tag lists to each user only that user's items.
 */
public class SyncStore {

    static final String[] TYPES = {"tags", "items", "mediainfos"};

    /** A stored row in its wire form, without its links. */
    static final class Entity {
        JsonObject json;
        final long owner;
        final int feature;
        long updated;
        byte[] bytes;

        Entity(JsonObject json, long owner, int feature, long updated) {
            this.json = json;
            this.owner = owner;
            this.feature = feature;
            this.updated = updated;
        }

        long id() {
            return json.get("id").getAsLong();
        }
    }

    private static final class Deletion {
        final String type;
        final long id, owner, time;
        final int feature;

        Deletion(String type, long id, long owner, int feature, long time) {
            this.type = type;
            this.id = id;
            this.owner = owner;
            this.feature = feature;
            this.time = time;
        }
    }

    private final Map<String, TreeMap<Long, Entity>> rows = new HashMap<>();
    /** item id -> ids of the tags it belongs to */
    private final Map<Long, Set<Long>> links = new HashMap<>();
    private final List<Deletion> deletions = new ArrayList<>();
    private long nextId = 1;
    private long clock;

    public SyncStore() {
        for (String type : TYPES) {
            rows.put(type, new TreeMap<Long, Entity>());
        }
        Reader in = new InputStreamReader(SyncStore.class.getResourceAsStream("/stubserver/catalog.json"),
                StandardCharsets.UTF_8);
        long now = tick();
        addCatalogTags(JsonParser.parseReader(in).getAsJsonArray(), 0, now);
        updateStatistics(now);
    }

    /** Strictly increasing time, so each sync gets its own date. */
    private long tick() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    private void addCatalogTags(JsonArray tags, long parentId, long now) {
        int sortOrder = 0;
        for (JsonElement element : tags) {
            JsonObject source = element.getAsJsonObject();
            JsonObject tag = new JsonObject();
            long id = nextId++;
            tag.addProperty("id", id);
            tag.addProperty("parentTagId", parentId);
            tag.addProperty("sortOrder", sortOrder++);
            tag.add("name", source.get("name"));
            tag.add("elementKey", source.get("elementKey"));
            if (source.has("keyvalues")) {
                tag.addProperty("keyvalues", source.get("keyvalues").toString());
            }
            tag.addProperty("isPublic", true);
            tag.addProperty("readerGroupId", 0);
            tag.addProperty("writerGroupId", 0);
            tag.addProperty("createdTimestamp", now);
            rows.get("tags").put(id, new Entity(tag, 0, 0, now));
            if (source.has("children")) {
                addCatalogTags(source.getAsJsonArray("children"), id, now);
            }
        }
    }

    /**
     * One sync round for the user's group under a feature id: stores the client's inserted rows
     * under new ids (rewriting the references between them), applies its edits and deletions to
     * rows it may write, recomputes the statistics, and answers with the new ids and every
     * visible row changed or deleted after lastServerSyncDateAsLong.
     */
    public synchronized JsonObject sync(JsonObject request, long group, int feature, String mediaInfosUrl) {
        long now = tick();
        long since = request.has("lastServerSyncDateAsLong") ? request.get("lastServerSyncDateAsLong").getAsLong() : 0;
        JsonObject inserted = object(request, "inserted");
        JsonObject edited = object(request, "edited");
        Map<String, Map<Long, Long>> newIds = new HashMap<>();
        JsonObject insertedIds = new JsonObject();
        for (String type : TYPES) {
            Map<Long, Long> ids = new HashMap<>();
            JsonArray pairs = new JsonArray();
            for (JsonElement row : array(inserted, type)) {
                long oldId = row.getAsJsonObject().get("id").getAsLong();
                ids.put(oldId, nextId);
                JsonObject pair = new JsonObject();
                pair.addProperty("oldId", oldId);
                pair.addProperty("newId", nextId++);
                pairs.add(pair);
            }
            newIds.put(type, ids);
            insertedIds.add(type, pairs);
        }
        for (String type : TYPES) {
            for (JsonElement row : array(inserted, type)) {
                long id = newIds.get(type).get(row.getAsJsonObject().get("id").getAsLong());
                Entity entity = new Entity(new JsonObject(), group, feature, now);
                entity.json.addProperty("id", id);
                rows.get(type).put(id, entity);
            }
        }
        for (String type : TYPES) {
            for (JsonElement row : array(inserted, type)) {
                long id = newIds.get(type).get(row.getAsJsonObject().get("id").getAsLong());
                apply(type, rows.get(type).get(id), row.getAsJsonObject(), newIds, group, feature, now);
            }
            for (JsonElement row : array(edited, type)) {
                Entity entity = rows.get(type).get(row.getAsJsonObject().get("id").getAsLong());
                if (entity != null && visible(entity, group, feature)) {
                    apply(type, entity, row.getAsJsonObject(), newIds, group, feature, now);
                }
            }
        }
        JsonObject deleted = object(request, "deleted");
        for (String type : TYPES) {
            for (JsonElement id : array(deleted, type)) {
                Entity entity = rows.get(type).get(id.getAsLong());
                if (entity != null && entity.owner == group) {
                    delete(type, entity, now);
                }
            }
        }
        updateStatistics(now);

        JsonObject reply = new JsonObject();
        reply.addProperty("nextSyncDateAsLong", now);
        reply.addProperty("mediaInfosURL", mediaInfosUrl);
        reply.add("insertedIds", insertedIds);
        JsonObject deletedOut = new JsonObject();
        JsonObject editedOut = new JsonObject();
        for (String type : TYPES) {
            JsonArray ids = new JsonArray();
            for (Deletion deletion : deletions) {
                if (deletion.type.equals(type) && deletion.owner == group && deletion.feature == feature
                        && deletion.time > since) {
                    ids.add(deletion.id);
                }
            }
            deletedOut.add(type, ids);
            // Highest id first: the client walks the list backwards, so parents are stored first.
            JsonArray changed = new JsonArray();
            for (Entity entity : rows.get(type).descendingMap().values()) {
                if (entity.updated > since && visible(entity, group, feature)) {
                    changed.add(wire(type, entity, group, feature));
                }
            }
            editedOut.add(type, changed);
        }
        reply.add("deleted", deletedOut);
        reply.add("edited", editedOut);
        return reply;
    }

    /**
     * Writes a client row into an entity: its fields when the user owns it, and its links to
     * tags the user may read. A catalog tag only takes links to the user's own items.
     */
    private void apply(String type, Entity entity, JsonObject row, Map<String, Map<Long, Long>> newIds,
                       long group, int feature, long now) {
        long id = entity.id();
        if (entity.owner == group) {
            JsonObject json = row.deepCopy();
            json.remove("items");
            json.remove("parentTagIds");
            json.addProperty("id", id);
            if (type.equals("tags")) {
                json.addProperty("parentTagId", resolve(newIds, "tags", json, "parentTagId"));
            } else if (type.equals("mediainfos")) {
                json.addProperty("tagId", resolve(newIds, "tags", json, "tagId"));
                json.addProperty("itemId", resolve(newIds, "items", json, "itemId"));
            }
            entity.json = json;
        }
        if (type.equals("tags") && row.has("items") && row.get("items").isJsonArray()) {
            for (JsonElement itemId : row.getAsJsonArray("items")) {
                Entity item = rows.get("items").get(mapped(newIds, "items", itemId.getAsLong()));
                if (item != null && item.owner == group && linksOf(item.id()).add(id)) {
                    item.updated = now;
                }
            }
        }
        if (type.equals("items") && entity.owner == group && row.has("parentTagIds")) {
            Set<Long> tagIds = linksOf(id);
            for (Long tagId : tagIds) {
                touch(tagId, now);
            }
            tagIds.clear();
            for (JsonElement tagId : row.getAsJsonArray("parentTagIds")) {
                Entity tag = rows.get("tags").get(mapped(newIds, "tags", tagId.getAsLong()));
                if (tag != null && visible(tag, group, feature)) {
                    tagIds.add(tag.id());
                }
            }
        }
        if (type.equals("items")) {
            for (Long tagId : linksOf(id)) {
                touch(tagId, now);
            }
        }
        entity.updated = now;
    }

    private void delete(String type, Entity entity, long now) {
        long id = entity.id();
        rows.get(type).remove(id);
        if (type.equals("items")) {
            Set<Long> tagIds = links.remove(id);
            if (tagIds != null) {
                for (Long tagId : tagIds) {
                    touch(tagId, now);
                }
            }
        } else if (type.equals("tags")) {
            for (Set<Long> tagIds : links.values()) {
                tagIds.remove(id);
            }
        }
        deletions.add(new Deletion(type, id, entity.owner, entity.feature, now));
    }

    private void touch(long tagId, long now) {
        Entity tag = rows.get("tags").get(tagId);
        if (tag != null) {
            tag.updated = now;
        }
    }

    private Set<Long> linksOf(long itemId) {
        Set<Long> tagIds = links.get(itemId);
        if (tagIds == null) {
            tagIds = new LinkedHashSet<>();
            links.put(itemId, tagIds);
        }
        return tagIds;
    }

    private static long mapped(Map<String, Map<Long, Long>> newIds, String type, long id) {
        Long newId = newIds.get(type).get(id);
        return newId != null ? newId : id;
    }

    private static long resolve(Map<String, Map<Long, Long>> newIds, String type, JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? mapped(newIds, type, json.get(key).getAsLong()) : 0;
    }

    private static boolean visible(Entity entity, long group, int feature) {
        return entity.owner == 0 || (entity.owner == group && entity.feature == feature);
    }

    /**
     * The row as sent: a tag with the ids of its items the user sees under any feature (the client
     * replaces all of a tag's item links with this list, whichever feature it syncs), an item with
     * its tag ids.
     */
    private JsonObject wire(String type, Entity entity, long group, int feature) {
        JsonObject json = entity.json.deepCopy();
        if (type.equals("tags")) {
            JsonArray items = new JsonArray();
            for (Map.Entry<Long, Set<Long>> link : links.entrySet()) {
                Entity item = rows.get("items").get(link.getKey());
                if (link.getValue().contains(entity.id()) && item != null && (item.owner == 0 || item.owner == group)) {
                    items.add(link.getKey());
                }
            }
            json.add("items", items);
        } else if (type.equals("items")) {
            JsonArray tagIds = new JsonArray();
            for (Long tagId : links.getOrDefault(entity.id(), Collections.<Long>emptySet())) {
                tagIds.add(tagId);
            }
            json.add("parentTagIds", tagIds);
        }
        return json;
    }

    /**
     * Each child of INVICTUS_STATISTICS holds, for the tags naming it as statisticsElementKey,
     * the average ratingValue of all users' items and their share of the items of all sibling
     * tags that have statistics, in percent. Without items the average is -1 and the share 0, the
     * app's marks for no data (CompareItemView, CompareItemPercentageView).
     */
    private void updateStatistics(long now) {
        Entity group = tagByElementKey("INVICTUS_STATISTICS");
        if (group == null) {
            return;
        }
        for (Entity statistic : rows.get("tags").values()) {
            if (statistic.json.get("parentTagId").getAsLong() != group.id()) {
                continue;
            }
            String key = statistic.json.get("elementKey").getAsString();
            float average = -1, percentage = 0;
            for (Entity subject : rows.get("tags").values()) {
                if (!key.equals(string(keyvalues(subject), "statisticsElementKey"))) {
                    continue;
                }
                int count = 0, total = 0;
                float sum = 0;
                for (Map.Entry<Long, Set<Long>> link : links.entrySet()) {
                    if (link.getValue().contains(subject.id())) {
                        count++;
                        JsonObject values = keyvalues(rows.get("items").get(link.getKey()));
                        sum += values.has("ratingValue") ? values.get("ratingValue").getAsFloat() : 0;
                    }
                    for (Long tagId : link.getValue()) {
                        Entity tag = rows.get("tags").get(tagId);
                        if (tag != null && tag.json.get("parentTagId").equals(subject.json.get("parentTagId"))
                                && string(keyvalues(tag), "statisticsElementKey") != null) {
                            total++;
                        }
                    }
                }
                average = count == 0 ? -1 : Math.round(sum * 100 / count) / 100f;
                percentage = total == 0 ? 0 : Math.round(count * 10000f / total) / 100f;
            }
            JsonObject values = keyvalues(statistic);
            values.addProperty("statisticsAverageAllUsers", average);
            values.addProperty("statisticsPercentageAllUsers", percentage);
            if (!values.toString().equals(string(statistic.json, "keyvalues"))) {
                statistic.json.addProperty("keyvalues", values.toString());
                statistic.updated = now;
            }
        }
    }

    /**
     * The lines of a user's report: per day (UTC) the user's items grouped by the top tag of the
     * tag they hang on, e.g. "Symptoms: Itching 3, Redness 1".
     */
    public synchronized List<String> report(long group, String language) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Map<String, List<String>>> days = new TreeMap<>();
        for (Entity item : rows.get("items").values()) {
            if (item.owner != group) {
                continue;
            }
            JsonObject values = keyvalues(item);
            String rating = values.has("ratingValue") ? values.get("ratingValue").getAsString() : null;
            long created = item.json.has("createdTimestamp") ? item.json.get("createdTimestamp").getAsLong() : 0;
            String date = day.format(new Date(created));
            for (Long tagId : links.getOrDefault(item.id(), Collections.<Long>emptySet())) {
                Entity tag = rows.get("tags").get(tagId);
                if (tag == null) {
                    continue;
                }
                Entity top = rows.get("tags").get(tag.json.get("parentTagId").getAsLong());
                String entry = top == null ? rating : rating == null ? name(tag, language) : name(tag, language) + " " + rating;
                days.computeIfAbsent(date, key -> new TreeMap<String, List<String>>())
                        .computeIfAbsent(name(top == null ? tag : top, language), key -> new ArrayList<String>())
                        .add(entry == null ? "yes" : entry);
            }
        }
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<String>>> entry : days.entrySet()) {
            lines.add(entry.getKey());
            for (Map.Entry<String, List<String>> heading : entry.getValue().entrySet()) {
                Collections.sort(heading.getValue());
                lines.add("    " + heading.getKey() + ": " + String.join(", ", heading.getValue()));
            }
        }
        return lines;
    }

    /** Catalog media with its bytes, linked to a catalog tag; returns its id. */
    public synchronized long addCatalogMedia(String tagElementKey, String name, String mimeType, byte[] bytes) {
        long now = tick();
        JsonObject media = new JsonObject();
        media.addProperty("id", nextId);
        media.addProperty("tagId", tagByElementKey(tagElementKey).id());
        media.addProperty("itemId", 0);
        media.addProperty("name", name);
        media.addProperty("mimeType", mimeType);
        media.addProperty("isPublic", true);
        media.addProperty("createdTimestamp", now);
        Entity entity = new Entity(media, 0, 0, now);
        entity.bytes = bytes;
        rows.get("mediainfos").put(nextId, entity);
        return nextId++;
    }

    /** The media row with bytes that the group may read, or null. */
    synchronized Entity media(long id, long group) {
        Entity media = rows.get("mediainfos").get(id);
        return media != null && media.bytes != null && (media.owner == 0 || media.owner == group) ? media : null;
    }

    /** The rows of a type the group owns, in their wire form. */
    public synchronized List<JsonObject> rowsOf(String type, long group) {
        List<JsonObject> result = new ArrayList<>();
        for (Entity entity : rows.get(type).values()) {
            if (entity.owner == group) {
                result.add(wire(type, entity, group, entity.feature));
            }
        }
        return result;
    }

    private Entity tagByElementKey(String elementKey) {
        for (Entity tag : rows.get("tags").values()) {
            if (elementKey.equals(string(tag.json, "elementKey"))) {
                return tag;
            }
        }
        return null;
    }

    private static String name(Entity tag, String language) {
        JsonObject names = keyvalues(tag).has("localizedName") ? keyvalues(tag).getAsJsonObject("localizedName") : null;
        return names != null && names.has(language) ? names.get(language).getAsString() : string(tag.json, "name");
    }

    private static JsonObject keyvalues(Entity entity) {
        String text = entity == null ? null : string(entity.json, "keyvalues");
        try {
            JsonElement parsed = text == null ? null : JsonParser.parseString(text);
            if (parsed != null && parsed.isJsonObject()) {
                return parsed.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            // not JSON: no values
        }
        return new JsonObject();
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static JsonObject object(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray array(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonArray() ? json.getAsJsonArray(key) : new JsonArray();
    }
}
