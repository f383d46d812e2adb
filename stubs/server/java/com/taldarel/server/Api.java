// Stand-in: the app server replacement's request handling (stubs/server), not the real trainer server.
package com.taldarel.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers every rtype the app posts, from the data file plus what has been posted since the
 * start (kept in memory only). Every reply is a JSON object with an "errors" array.
 */
final class Api {

    private static final String MEDIA_URL = "http://custom-media.example/";
    private static final String SCHEDULE_FORMAT = "EEE MMM dd yyyy hh:mm:ss aaa";

    private final Map<String, Object> data;
    private final File media;
    private final SecureRandom random = new SecureRandom();

    /** session token -> user id, and session token -> the Firebase token issued with it. */
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> firebaseTokens = new HashMap<>();
    /** entry id -> {program, exercise} */
    private final Map<Integer, Map<String, Object>[]> entries = new HashMap<>();
    private final List<Map<String, Object>> records = new ArrayList<>();
    private final List<Map<String, Object>> notes = new ArrayList<>();
    private final Map<Integer, String> checkIns = new HashMap<>();
    /** adherence chart id -> date -> {item: code} */
    private final Map<Integer, Map<String, Object>> adherenceDays = new HashMap<>();
    private final Map<Integer, Set<String>> registrationIds = new HashMap<>();
    private final List<Map<String, Object>> notifications = new ArrayList<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    Api(String json, File media) {
        this.data = (Map<String, Object>) Json.parse(json);
        this.media = media;
        for (Map<String, Object> p : list(data, "programs")) {
            for (Map<String, Object> w : list(p, "workouts")) {
                for (Map<String, Object> s : list(w, "sections")) {
                    for (Map<String, Object> e : list(s, "exercises")) {
                        entries.put(num(e.get("entry_id")), new Map[]{p, e});
                    }
                }
            }
        }
        for (Map<String, Object> r : list(data, "records")) {
            records.add(record(num(r.get("client_id")), num(r.get("entry_id")), str(r.get("set_id")),
                    day(r.get("day")), str(r.get("value"))));
        }
        for (Map<String, Object> n : list(data, "notes")) {
            notes.add(note(num(n.get("client_id")), num(n.get("entry_id")), day(n.get("day")), str(n.get("note"))));
        }
        for (Map<String, Object> ev : list(data, "schedule")) {
            if (Boolean.TRUE.equals(ev.get("checked_in"))) {
                checkIns.put(num(ev.get("event_id")), Long.toString(eventDate(ev).getTime() / 1000));
            }
        }
        for (Map<String, Object> chart : list(data, "adherence_charts")) {
            Map<String, Object> days = new LinkedHashMap<>();
            for (Map.Entry<String, Object> d : ((Map<String, Object>) chart.get("days")).entrySet()) {
                days.put(day(d.getKey()), d.getValue());
            }
            adherenceDays.put(num(chart.get("id")), days);
        }
    }

    synchronized String handle(Map<String, String> form) {
        String rtype = form.getOrDefault("rtype", "");
        if (rtype.equals("auth")) {
            return Json.write(auth(form.getOrDefault("email", ""), form.getOrDefault("password", "")));
        }
        Integer uid = sessions.get(form.get("token"));
        if (uid == null || !uid.toString().equals(form.get("uid"))) {
            return Json.write(errors("Unauthorized Login"));
        }
        Map<String, Object> reply;
        switch (rtype) {
            case "regGCMId":
                registrationIds.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(form.getOrDefault("regid", ""));
                reply = errors();
                break;
            case "checkClientContent": reply = clientContent(uid, form); break;
            case "prog": reply = program(uid, num(form.get("programId"))); break;
            case "saveTrackingRecord": reply = saveRecord(uid, form); break;
            case "uploadTrackingNote": reply = saveNote(uid, form); break;
            case "getTrackingRecords": reply = trackingRecords(uid, num(form.get("cuid")), num(form.get("exercise_id"))); break;
            case "saveAdherenceChart": reply = saveAdherence(uid, form); break;
            case "getResultsSheet": reply = resultsSheet(uid, num(form.get("cuid")), num(form.get("sheet_id"))); break;
            case "checkIn": reply = checkIn(uid, form); break;
            case "sendMessageNotification": reply = notifyChannel(uid, form); break;
            default: reply = errors("Unknown rtype: " + rtype);
        }
        return Json.write(reply);
    }

    // ---- rtypes ----

    private Map<String, Object> auth(String email, String password) {
        for (Map<String, Object> u : list(data, "users")) {
            if (str(u.get("email")).equalsIgnoreCase(email.trim()) && str(u.get("password")).equals(password)) {
                String token = newToken();
                sessions.put(token, num(u.get("id")));
                firebaseTokens.put(token, "fb-" + newToken());
                List<Object> trainers = new ArrayList<>();
                for (Object t : (List<?>) u.get("trainers")) {
                    Map<String, Object> tu = user(num(t));
                    trainers.add(map("user_id", str(tu.get("id")), "first_name", tu.get("first_name"), "surname", tu.get("surname")));
                }
                Map<String, Object> reply = errors();
                reply.putAll(map("user_id", str(u.get("id")), "token", token, "type", u.get("type"), "name", name(u),
                        "trainers", trainers, "colors", data.get("colors"), "firebase_config", data.get("firebase_config"),
                        "firebase_auth_tokens", map("token", firebaseTokens.get(token))));
                return reply;
            }
        }
        return errors("Incorrect email or password");
    }

    private Map<String, Object> clientContent(int uid, Map<String, String> form) {
        int cuid = num(form.get("cuid"));
        int truid = num(form.get("truid"));
        if (cuid != 0 && !canSee(uid, cuid)) {
            return errors("No access to this client");
        }
        Map<String, Object> me = user(uid);
        boolean client = "client".equals(me.get("type"));
        Map<String, Object> reply = errors();
        reply.put("client_name", name(user(cuid != 0 ? cuid : uid)));

        List<Object> programs = new ArrayList<>();
        for (Map<String, Object> p : list(data, "programs")) {
            if (num(p.get("client_id")) == cuid && num(p.get("trainer_id")) == truid) {
                programs.add(map("program_id", str(p.get("id")), "title", p.get("title")));
            }
        }
        reply.put("programs", programs);
        reply.put("trainers_clients", client ? new ArrayList<>() : people((List<?>) me.get("clients")));
        reply.put("trainers_trainers", client ? new ArrayList<>() : people((List<?>) me.get("trainers")));

        Map<String, Object> food = ofClient("food_diaries", cuid);
        Map<String, Object> foodDays = new LinkedHashMap<>();
        if (food != null) {
            for (Map.Entry<String, Object> d : asMap(food.get("days")).entrySet()) {
                foodDays.put(day(d.getKey()), d.getValue());
            }
        }
        reply.put("food_diary_id", food == null ? "0" : str(food.get("id")));
        reply.put("food_diary_data", foodDays);

        Map<String, Object> chart = ofClient("adherence_charts", cuid);
        reply.put("adherance_chart_id", chart == null ? "0" : str(chart.get("id")));
        reply.put("adherance_chart_data", chart == null ? new LinkedHashMap<>()
                : map("items", chart.get("items"), "days", adherenceDays.get(num(chart.get("id")))));

        Map<String, Object> photos = ofClient("progress_photo_sheets", cuid);
        List<Object> photoList = new ArrayList<>();
        if (photos != null) {
            for (Map<String, Object> ph : list(photos, "photos")) {
                long seconds = LocalDate.parse(day(ph.get("day"))).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
                photoList.add(map("name", ph.get("name"), "date", Long.toString(seconds), "filename", ph.get("filename"),
                        "url", MEDIA_URL + ph.get("filename")));
            }
        }
        reply.put("progress_photo_sheet_id", photos == null ? "0" : str(photos.get("id")));
        reply.put("progress_photo_sheet_data", photoList);
        Map<String, Object> results = ofClient("results_sheets", cuid);
        reply.put("results_sheet_id", results == null ? "0" : str(results.get("id")));

        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> ev : list(data, "schedule")) {
            if (num(ev.get("client_id")) == cuid && num(ev.get("trainer_id")) == truid) {
                events.add(ev);
            }
        }
        events.sort((a, b) -> eventDate(a).compareTo(eventDate(b)));
        List<Object> calendar = new ArrayList<>();
        for (Map<String, Object> ev : events) {
            calendar.add(calendarEntry(ev));
        }
        reply.put("has_calendar_entries", calendar.isEmpty() ? "0" : "1");
        reply.put("calendar_entries", calendar);

        List<Object> overrides = new ArrayList<>();
        for (Map<String, Object> o : list(data, "overrides")) {
            if (num(o.get("client_id")) == cuid) {
                Map<String, Object> copy = new LinkedHashMap<>();
                for (String k : Arrays.asList("event_id", "entry_id", "sets", "reps", "tempo", "rest", "time", "intensity")) {
                    copy.put(k, str(o.get(k)));
                }
                overrides.add(copy);
            }
        }
        reply.put("overrides", overrides);
        reply.put("attachments", attachments("client_id", cuid));
        reply.put("colors", data.get("colors"));
        reply.put("messenger_channels", channels(uid, cuid));
        reply.put("firebase_config", data.get("firebase_config"));
        reply.put("firebase_auth_tokens", map("token", firebaseTokens.get(form.get("token"))));
        return reply;
    }

    private Map<String, Object> program(int uid, int programId) {
        Map<String, Object> p = byId("programs", programId);
        if (p == null || !canSee(uid, num(p.get("client_id")))) {
            return errors("Program not found");
        }
        int client = num(p.get("client_id"));
        Map<String, Object> cu = user(client);
        List<Map<String, Object>> workouts = list(p, "workouts");
        Map<String, Object> exercises = new LinkedHashMap<>();
        List<Object> workoutList = new ArrayList<>();
        List<Object> sectionList = new ArrayList<>();
        for (int w = 0; w < workouts.size(); w++) {
            Map<String, Object> wo = workouts.get(w);
            String wn = Integer.toString(w + 1);
            workoutList.add(map("workout_number", wn, "title", wo.get("title"), "note", wo.get("note")));
            Map<String, Object> letters = new LinkedHashMap<>();
            List<Map<String, Object>> sections = list(wo, "sections");
            for (int s = 0; s < sections.size(); s++) {
                Map<String, Object> se = sections.get(s);
                sectionList.add(map("workout_number", wn, "section_number", Integer.toString(s + 1), "title", se.get("title"),
                        "note", se.get("note"), "rounds", se.get("rounds"), "rounds_select", se.get("rounds_select")));
                Map<String, Object> numbered = new LinkedHashMap<>();
                List<Map<String, Object>> exs = list(se, "exercises");
                for (int e = 0; e < exs.size(); e++) {
                    numbered.put(Integer.toString(e + 1), exercise(client, exs.get(e)));
                }
                letters.put(Character.toString((char) ('A' + s)), numbered);
            }
            exercises.put(wn, letters);
        }
        Map<String, Object> reply = errors();
        reply.put("program", map("program_id", str(p.get("id")), "title", p.get("title"), "instructions", p.get("instructions"),
                "ppw", Integer.toString(workouts.size()), "first_name", cu.get("first_name"), "surname", cu.get("surname")));
        reply.put("exercises", exercises);
        reply.put("sections", sectionList);
        reply.put("workouts", workoutList);
        reply.put("attachments", attachments("program_id", programId));
        return reply;
    }

    private Map<String, Object> exercise(int client, Map<String, Object> e) {
        int entryId = num(e.get("entry_id"));
        Map<String, Object> ex = map("excersise_id", str(e.get("exercise_id")), "entry_id", Integer.toString(entryId),
                "excersise_name", e.get("name"));
        for (String k : Arrays.asList("sets", "reps", "tempo", "rest", "intensity", "time", "note", "custom", "custom_vid")) {
            ex.put(k, str(e.get(k)));
        }
        if (e.containsKey("thumb_filename")) {
            ex.put("thumb_filename", e.get("thumb_filename"));
            ex.put("video_filename", e.get("video_filename"));
        }
        Map<String, Object> last = new LinkedHashMap<>();
        int saved = 0;
        for (Map<String, Object> r : records) {
            if (num(r.get("client_id")) == client && num(r.get("entry_id")) == entryId) {
                saved++;
                Map<String, Object> prev = asMap(last.get(str(r.get("set_id"))));
                if (prev == null || str(r.get("date")).compareTo(str(prev.get("date"))) >= 0) {
                    last.put(str(r.get("set_id")), map("value", r.get("value"), "date", r.get("date")));
                }
            }
        }
        Map<String, Object> lastNote = new LinkedHashMap<>();
        for (Map<String, Object> n : notes) {
            if (num(n.get("client_id")) == client && num(n.get("entry_id")) == entryId
                    && str(n.get("date")).compareTo(str(lastNote.getOrDefault("date", ""))) >= 0) {
                lastNote = map("note", n.get("note"), "date", n.get("date"));
            }
        }
        ex.put("saved_results", Integer.toString(saved));
        ex.put("recordsets", e.get("recordsets"));
        ex.put("last_record", last);
        ex.put("last_record_note", lastNote);
        return ex;
    }

    private Map<String, Object> saveRecord(int uid, Map<String, String> form) {
        Map<String, Object>[] entry = entries.get(num(form.get("entry_id")));
        if (entry == null || !canSee(uid, num(entry[0].get("client_id")))) {
            return errors("Unknown exercise entry");
        }
        int client = num(entry[0].get("client_id"));
        String date = postedDate(form.get("date"));
        String setId = form.getOrDefault("set_id", "");
        records.removeIf(r -> num(r.get("client_id")) == client && str(r.get("set_id")).equals(setId) && str(r.get("date")).equals(date));
        records.add(record(client, num(entry[1].get("entry_id")), setId, date, form.getOrDefault("value", "")));
        return errors();
    }

    private Map<String, Object> saveNote(int uid, Map<String, String> form) {
        Map<String, Object>[] entry = entries.get(num(form.get("entry_id")));
        if (entry == null || !canSee(uid, num(entry[0].get("client_id")))) {
            return errors("Unknown exercise entry");
        }
        int client = num(entry[0].get("client_id"));
        int entryId = num(entry[1].get("entry_id"));
        String date = postedDate(form.get("date"));
        notes.removeIf(n -> num(n.get("client_id")) == client && num(n.get("entry_id")) == entryId && str(n.get("date")).equals(date));
        notes.add(note(client, entryId, date, form.getOrDefault("note", "")));
        return errors();
    }

    private Map<String, Object> trackingRecords(int uid, int cuid, int exerciseId) {
        if (!canSee(uid, cuid)) {
            return errors("No access to this client");
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> r : records) {
            Map<String, Object>[] entry = entries.get(num(r.get("entry_id")));
            if (num(r.get("client_id")) == cuid && entry != null && num(entry[1].get("exercise_id")) == exerciseId) {
                String title = "";
                for (Map<String, Object> set : list(entry[1], "recordsets")) {
                    if (str(set.get("set_id")).equals(r.get("set_id"))) {
                        title = str(set.get("title"));
                    }
                }
                found.add(map("date", r.get("date"), "title", title, "value", r.get("value")));
            }
        }
        Map<String, Object> reply = errors();
        reply.put("records", found);
        return reply;
    }

    private Map<String, Object> saveAdherence(int uid, Map<String, String> form) {
        int cuid = num(form.get("cuid"));
        Map<String, Object> chart = byId("adherence_charts", num(form.get("chart_id")));
        if (chart == null || num(chart.get("client_id")) != cuid || !canSee(uid, cuid)) {
            return errors("Unknown adherence chart");
        }
        adherenceDays.get(num(chart.get("id"))).put(form.getOrDefault("date", ""), Json.parse(form.get("data")));
        return errors();
    }

    private Map<String, Object> resultsSheet(int uid, int cuid, int sheetId) {
        Map<String, Object> sheet = byId("results_sheets", sheetId);
        if (sheet == null || num(sheet.get("client_id")) != cuid || !canSee(uid, cuid)) {
            return errors("Unknown results sheet");
        }
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> row : list(sheet, "rows")) {
            rows.add(map("date", day(row.get("day")), "name", row.get("name"), "value", row.get("value")));
        }
        Map<String, Object> reply = errors();
        reply.put("title", sheet.get("title"));
        reply.put("rows", rows);
        return reply;
    }

    private Map<String, Object> checkIn(int uid, Map<String, String> form) {
        int eventId = num(form.get("event_id"));
        Map<String, Object> event = null;
        for (Map<String, Object> ev : list(data, "schedule")) {
            if (num(ev.get("event_id")) == eventId) {
                event = ev;
            }
        }
        if (event == null || !canSee(uid, num(event.get("client_id")))) {
            return errors("Unknown event");
        }
        String when = form.getOrDefault("check_in_time_string", "");
        String seconds = "0";
        if (!when.isEmpty()) {
            try {
                seconds = Long.toString(new SimpleDateFormat(SCHEDULE_FORMAT, Locale.ENGLISH).parse(when).getTime() / 1000);
            } catch (ParseException e) {
                return errors("Bad check in time");
            }
        }
        checkIns.put(eventId, seconds);
        Map<String, Object> reply = errors();
        reply.put("check_in_time", seconds);
        return reply;
    }

    synchronized List<Map<String, Object>> notifications() {
        return new ArrayList<>(notifications);
    }

    private Map<String, Object> notifyChannel(int uid, Map<String, String> form) {
        String channel = form.getOrDefault("channel_id", "");
        List<Integer> members = new ArrayList<>();
        Matcher m = Pattern.compile("c(\\d+)t(\\d+)").matcher(channel);
        if (m.matches() && user(Integer.parseInt(m.group(1))) != null
                && ((List<?>) user(Integer.parseInt(m.group(1))).get("trainers")).contains((long) Integer.parseInt(m.group(2)))) {
            members.add(Integer.parseInt(m.group(1)));
            members.add(Integer.parseInt(m.group(2)));
        }
        for (Map<String, Object> g : list(data, "group_channels")) {
            if (str(g.get("id")).equals(channel)) {
                for (Object id : (List<?>) g.get("members")) {
                    members.add(num(id));
                }
            }
        }
        if (!members.contains(uid)) {
            return errors("Unknown channel");
        }
        List<Object> notified = new ArrayList<>();
        for (int member : members) {
            if (member != uid) {
                List<Object> ids = new ArrayList<>(registrationIds.getOrDefault(member, new LinkedHashSet<>()));
                notifications.add(map("user_id", member, "sender_id", form.get("sender_id"), "channel_id", channel,
                        "message", form.getOrDefault("message", ""), "registration_ids", ids));
                notified.add(map("user_id", Integer.toString(member), "registration_ids", ids));
            }
        }
        Map<String, Object> reply = errors();
        reply.put("notified", notified);
        return reply;
    }

    // ---- building blocks ----

    private Map<String, Object> calendarEntry(Map<String, Object> ev) {
        int eventId = num(ev.get("event_id"));
        String filePath = "";
        String attachmentType = str(ev.get("attachment_type"));
        if (attachmentType.equals("pdf") || attachmentType.equals("video")) {
            Map<String, Object> att = byId("attachments", num(ev.get("scheduled_id")));
            filePath = att == null ? "" : MEDIA_URL + att.get("file");
        }
        return map("event_id", Integer.toString(eventId), "type", ev.get("type"), "title", ev.get("title"),
                "notes", str(ev.get("notes")),
                "date_string", new SimpleDateFormat(SCHEDULE_FORMAT, Locale.ENGLISH).format(eventDate(ev)),
                "scheduled_id", Integer.toString(num(ev.get("scheduled_id"))), "prog_num", Integer.toString(num(ev.get("prog_num"))),
                "check_in_time", checkIns.getOrDefault(eventId, "0"), "attachment_type", attachmentType, "file_path", filePath);
    }

    private Date eventDate(Map<String, Object> ev) {
        if (ev.containsKey("minutes")) {
            return new Date(System.currentTimeMillis() + num(ev.get("minutes")) * 60000L);
        }
        LocalDate d = LocalDate.parse(day(ev.get("day")));
        return Date.from(d.atTime(LocalTime.parse(str(ev.get("time")))).atZone(ZoneId.systemDefault()).toInstant());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> attachments(String ownerKey, int owner) {
        Map<String, Object> all = new LinkedHashMap<>();
        for (String type : Arrays.asList("pdf", "video", "text", "spreadsheet")) {
            all.put(type, new ArrayList<>());
        }
        for (Map<String, Object> a : list(data, "attachments")) {
            if (owner != 0 && num(a.get(ownerKey)) == owner) {
                Map<String, Object> item = map("id", str(a.get("id")), "title", a.get("title"));
                if ("text".equals(a.get("type"))) {
                    item.put("content", readMedia(str(a.get("file"))));
                } else {
                    item.put("url", MEDIA_URL + a.get("file"));
                    item.put("file", a.get("file"));
                }
                ((List<Object>) all.get(str(a.get("type")))).add(item);
            }
        }
        return all;
    }

    private List<Object> channels(int uid, int cuid) {
        List<Object> channels = new ArrayList<>();
        List<?> disabled = (List<?>) data.get("disabled_channels");
        if (cuid != 0) {
            List<Object> trainers = new ArrayList<>();
            if (uid == cuid) {
                trainers.addAll((List<?>) user(cuid).get("trainers"));
            } else {
                trainers.add(uid);
            }
            for (Object t : trainers) {
                String id = "c" + cuid + "t" + num(t);
                channels.add(map("id", id, "name", name(user(uid == cuid ? num(t) : cuid)), "group", "0",
                        "enabled", disabled.contains(id) ? "0" : "1"));
            }
        }
        for (Map<String, Object> g : list(data, "group_channels")) {
            if (((List<?>) g.get("members")).contains((long) uid)) {
                channels.add(map("id", g.get("id"), "name", g.get("name"), "group", "1", "enabled", str(g.get("enabled"))));
            }
        }
        return channels;
    }

    private List<Object> people(List<?> ids) {
        List<Object> out = new ArrayList<>();
        for (Object id : ids) {
            out.add(map("id", str(id), "name", name(user(num(id)))));
        }
        return out;
    }

    private boolean canSee(int uid, int cuid) {
        Map<String, Object> u = user(uid);
        return uid == cuid || "admin".equals(u.get("type")) || ((List<?>) u.get("clients")).contains((long) cuid);
    }

    private Map<String, Object> user(int id) {
        return byId("users", id);
    }

    private Map<String, Object> byId(String key, int id) {
        for (Map<String, Object> m : list(data, key)) {
            if (num(m.get("id")) == id) {
                return m;
            }
        }
        return null;
    }

    private Map<String, Object> ofClient(String key, int cuid) {
        for (Map<String, Object> m : list(data, key)) {
            if (num(m.get("client_id")) == cuid) {
                return m;
            }
        }
        return null;
    }

    private String readMedia(String file) {
        try {
            return new String(Files.readAllBytes(new File(media, file).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private Map<String, Object> record(int client, int entryId, String setId, String date, String value) {
        return map("client_id", client, "entry_id", entryId, "set_id", setId, "date", date, "value", value);
    }

    private Map<String, Object> note(int client, int entryId, String date, String text) {
        return map("client_id", client, "entry_id", entryId, "date", date, "note", text);
    }

    /** The app posts "dd MMM yyyy"; stored and replied as yyyy-MM-dd. */
    private static String postedDate(String posted) {
        String value = posted == null ? "" : posted.trim();
        for (Locale locale : Arrays.asList(Locale.ENGLISH, Locale.getDefault())) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("dd MMM yyyy", locale).parse(value));
            } catch (ParseException e) {
                // try the next locale
            }
        }
        return value.isEmpty() ? LocalDate.now().toString() : value;
    }

    /** A data file day offset (0 = today) as yyyy-MM-dd. */
    private static String day(Object offset) {
        return LocalDate.now().plusDays(num(offset)).toString();
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static Map<String, Object> errors(String... messages) {
        return map("errors", new ArrayList<Object>(Arrays.asList(messages)));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? new ArrayList<>() : (List<Map<String, Object>>) v;
    }

    private static String name(Map<String, Object> u) {
        return u == null ? "" : u.get("first_name") + " " + u.get("surname");
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static int num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return Integer.parseInt(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
