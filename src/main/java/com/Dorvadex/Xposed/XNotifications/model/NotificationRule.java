/*
 * Models a rule made of a name, an active flag, a sort order, a list of filters and a list of
 * actions, with filters and actions also indexed by type. matches and apply first require isValid
 * and the active flag. They then turn the notification into NotificationData and require every
 * filter to match; apply then runs every action on the Notification in list order. The typed
 * getters create a default filter or action on first request, so reading a rule can add entries to
 * it. Rules round-trip through JSON, delegating each entry to FilterSerializer or
 * NotificationActionFactory.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import android.app.Notification;
import android.content.Context;
import android.text.TextUtils;

import com.Dorvadex.Xposed.XNotifications.model.actions.AlertAction;
import com.Dorvadex.Xposed.XNotifications.model.actions.BlinkAction;
import com.Dorvadex.Xposed.XNotifications.model.actions.ContentVisibilityAction;
import com.Dorvadex.Xposed.XNotifications.model.actions.IconVisibilityAction;
import com.Dorvadex.Xposed.XNotifications.model.actions.PersistencyAction;
import com.Dorvadex.Xposed.XNotifications.model.actions.TickerVisibilityAction;
import com.Dorvadex.Xposed.XNotifications.model.actions.TitleVisibilityAction;
import com.Dorvadex.Xposed.XNotifications.model.actions.VisibilityAction;
import com.Dorvadex.Xposed.XNotifications.filter.ContentFilter;
import com.Dorvadex.Xposed.XNotifications.filter.IdFilter;
import com.Dorvadex.Xposed.XNotifications.filter.PackageFilter;
import com.Dorvadex.Xposed.XNotifications.filter.TickerFilter;
import com.Dorvadex.Xposed.XNotifications.filter.TitleFilter;
import com.Dorvadex.Xposed.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationRule {
    private String name = "";
    private boolean active = true;
    private int sortOrder = 0;
    /**
     * Each list and its map are kept in step only through setFilters and setActions. The list
     * gives the order for matching and applying, and the map gives lookup by type. A second entry
     * of the same type stays in the list but replaces the first one in the map.
     */
    private ArrayList<NotificationFilter> filters = new ArrayList<>();
    private ArrayList<NotificationAction> actions = new ArrayList<>();

    private Hashtable<FilterType, NotificationFilter> filterMap = new Hashtable<>();
    private Hashtable<ActionType, NotificationAction> actionMap = new Hashtable<>();

    /**
     * A random value for each new instance. fromJson replaces it with the stored uuid when one is
     * present, so a rule keeps its identity across save and load.
     */
    private String uuid = UUID.randomUUID().toString();

    /**
     * Prefers the JSON snapshot stored in the notification extras under
     * ORIGINAL_NOTIFICATION_CONTENT_EXTRA. When that is absent, empty, fails to parse (which is
     * logged) or parses to null, the data is read from the Notification itself.
     */
    private static NotificationData parseNotification(Notification notification, String packageName, int id, String tag) {
        NotificationData data = null;

        String jsonNotificationData = notification.extras.getString("ORIGINAL_NOTIFICATION_CONTENT_EXTRA", "");
        try {
            if (!TextUtils.isEmpty(jsonNotificationData)) {
                data = NotificationData.parse(jsonNotificationData);
            }
        } catch (Throwable e) {
            Logger log = new Logger("XNotifications");
            log.logException("Error extracting notification data from json:\\r\\n" + jsonNotificationData, e);
        }

        if (data != null) {
            return data;
        }

        return NotificationData.fromNotification(notification, id, tag, packageName);
    }

    /**
     * Returns the action of the given type, first appending a fresh default action if none exists.
     * The list is rebuilt through setActions so the map gains the new entry. A type with no case
     * below adds nothing, so the map still lacks it and null is returned. The unchecked cast
     * relies on each public getter asking for the type whose class it returns.
     */
    private <T extends NotificationAction> T getAction(ActionType actionType){
        if (!actionMap.containsKey(actionType)) {
            // Copied into a new list because setActions clears this.actions before adding; passing
            // the field itself would empty it first.
            ArrayList<NotificationAction> actions = new ArrayList<>();
            actions.addAll(getActions());

            switch (actionType) {
                case Visibility:
                    actions.add(new VisibilityAction());
                    break;
                case IconVisibility:
                    actions.add(new IconVisibilityAction());
                    break;
                case ContentVisibility:
                    actions.add(new ContentVisibilityAction());
                    break;
                case TickerVisibility:
                    actions.add(new TickerVisibilityAction());
                    break;
                case TitleVisibility:
                    actions.add(new TitleVisibilityAction());
                    break;
                case Alert:
                    actions.add(new AlertAction());
                    break;
                case Persistency:
                    actions.add(new PersistencyAction());
                    break;
                case Blink:
                    actions.add(new BlinkAction());
                    break;
            }

            setActions(actions);
        }

        NotificationAction action = actionMap.get(actionType);
        if (action == null) {
            return null;
        }
        return (T)action;
    }

    /**
     * Uses the same lazy-create pattern as getAction: a missing type gets a new default filter
     * appended, and both list and map are rebuilt through setFilters from a copy.
     */
    private <T extends NotificationFilter> T getFilter(FilterType filterType){
        if (!filterMap.containsKey(filterType)) {
            ArrayList<NotificationFilter> filters = new ArrayList<>();
            filters.addAll(getFilters());

            switch (filterType) {
                case PackageFilter:
                    filters.add(new PackageFilter());
                    break;

                case IDFilter:
                    filters.add(new IdFilter());
                    break;

                case TickerFilter:
                    filters.add(new TickerFilter());
                    break;

                case TitleFilter:
                    filters.add(new TitleFilter());
                    break;

                case ContentFilter:
                    filters.add(new ContentFilter());
                    break;
            }

            setFilters(filters);
        }

        NotificationFilter filter = filterMap.get(filterType);
        if (filter == null) {
            return null;
        }
        return (T)filter;
    }

    /**
     * Fills the package, ticker, title and content filters from the notification's own values,
     * creating each filter on first access. The name stays empty and no actions are set, so
     * isValid is false until both are added.
     */
    public static NotificationRule fromNotification(NotificationData data) {

        NotificationRule notificationRule = new NotificationRule();
        notificationRule.getPackageFilter().setPackage(data.getPackage());
        notificationRule.getTickerFilter().setText(data.getTicker());
        notificationRule.getTitleFilter().setText(data.getTitle());

        // Uses the big text when there is any, otherwise the plain text. If the chosen content
        // lacks the plain text, the plain text is prepended on its own line. With text "Hi" and
        // big text "Full message" the result is "Hi\r\nFull message"; with big text "Hi there" it
        // stays "Hi there".
        String content = TextUtils.isEmpty(data.getBigText()) ? data.getText() : data.getBigText();
        if (!content.contains(data.getText())) {
            content = data.getText() + "\r\n" + content;
        }

        notificationRule.getContentFilter().setText(content);

        return notificationRule;
    }

    /**
     * Keys name, is_active, sort_order, filters and actions are required. uuid is optional;
     * without it the random value from construction is kept. Any exception is logged and yields
     * null rather than a partial rule.
     */
    public static NotificationRule fromJson(JSONObject json){
        if (json == null) {
            return null;
        }

        try {
            NotificationRule rule = new NotificationRule();
            rule.setName(json.getString("name"));
            rule.setActive(json.getBoolean("is_active"));
            rule.setSortOrder(json.getInt("sort_order"));
            if (json.has("uuid")){
                rule.uuid = json.getString("uuid");
            }

            ArrayList<NotificationFilter> filters = new ArrayList<>();
            JSONArray filtersArray = json.getJSONArray("filters");
            for (int i = 0; i < filtersArray.length(); i++) {
                NotificationFilter filter = FilterSerializer.fromJson(filtersArray.getJSONObject(i));
                filters.add(filter);
            }
            rule.setFilters(filters);

            ArrayList<NotificationAction> actions = new ArrayList<>();
            JSONArray actionsArray = json.getJSONArray("actions");
            for (int i = 0; i < actionsArray.length(); i++) {
                NotificationAction action = NotificationActionFactory.fromJson(actionsArray.getJSONObject(i));
                actions.add(action);
            }
            rule.setActions(actions);

            return rule;
        } catch (Throwable e) {
            Logger log = new Logger("XNotifications");
            log.logException("Failed parsing NotificationAction object from Json : " + json.toString(), e);
        }
        return null;
    }

    /**
     * Writes only enabled filters and active actions, so disabled or inactive entries are dropped
     * from the saved form. After a reload they exist again only as new defaults when a getter asks
     * for them. Returns null on failure.
     */
    public JSONObject toJson(){
        JSONObject notificationRule = null;

        try {
            notificationRule = new JSONObject();
            notificationRule.put("name", name);
            notificationRule.put("is_active", active);
            notificationRule.put("sort_order", sortOrder);
            notificationRule.put("uuid", uuid);

            JSONArray filtersArray = new JSONArray();

            for (NotificationFilter filter : filters) {
                if (filter.isEnabled()) {
                    filtersArray.put(FilterSerializer.toJson(filter));
                }
            }

            notificationRule.put("filters", filtersArray);

            JSONArray actionsArray = new JSONArray();

            for (NotificationAction action : actions) {
                if (action.isActive()) {
                    actionsArray.put(NotificationActionFactory.toJson(action));
                }
            }

            notificationRule.put("actions", actionsArray);

        } catch (Throwable e) {
            Logger log = new Logger("XNotifications");
            log.logException("Failed creating Json from NotificationRule object: " + name, e);
            notificationRule = null;
        }

        return notificationRule;
    }

    /**
     * Actions change the passed Notification in place, in list order. Nothing runs when the rule
     * is inactive.
     */
    private void applyActions(Notification notification){
        if (!isActive()) {
            return;
        }
        for (NotificationAction action : actions) {
            action.applyToNotification(notification);
        }
    }

    /**
     * Filters are combined with AND: the first filter that does not match ends the check with
     * false.
     */
    private boolean matchesFilters(NotificationData notificationData){
        if (!isActive()) {
            return false;
        }
        for (NotificationFilter filter : filters) {
            if ( !filter.matches(notificationData)) {
                return false;
            }
        }
        return true;
    }

    public String getUuid() {
        return uuid;
    }

    public PackageFilter getPackageFilter(){
        return getFilter(FilterType.PackageFilter);
    }
    public IdFilter getIdFilter(){
        return getFilter(FilterType.IDFilter);
    }
    public TickerFilter getTickerFilter(){
        return getFilter(FilterType.TickerFilter);
    }
    public TitleFilter getTitleFilter(){
        return getFilter(FilterType.TitleFilter);
    }
    public ContentFilter getContentFilter(){
        return getFilter(FilterType.ContentFilter);
    }
    public BlinkAction getBlinkAction(){
        return getAction(ActionType.Blink);
    }
    public VisibilityAction getVisibilityAction(){
        return getAction(ActionType.Visibility);
    }
    public IconVisibilityAction getIconVisibilityAction(){
        return getAction(ActionType.IconVisibility);
    }
    public ContentVisibilityAction getContentVisibilityAction(){
        return getAction(ActionType.ContentVisibility);
    }
    public TitleVisibilityAction getTitleVisibilityAction(){
        return getAction(ActionType.TitleVisibility);
    }
    public TickerVisibilityAction getTickerVisibilityAction(){
        return getAction(ActionType.TickerVisibility);
    }
    public AlertAction getAlertAction(){
        return getAction(ActionType.Alert);
    }
    public PersistencyAction getPersistencyAction(){
        return getAction(ActionType.Persistency);
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    private ArrayList<NotificationAction> getActions() {
        return actions;
    }

    /**
     * Clears both list and map before refilling, so the argument fully replaces the current
     * actions; a null argument leaves the rule with none.
     */
    private void setActions(ArrayList<NotificationAction> actions) {
        this.actions.clear();
        this.actionMap.clear();

        if (actions != null) {
            this.actions.addAll(actions);
            for (NotificationAction action : actions) {
                actionMap.put(action.getActionType(), action);
            }
        }
    }

    private ArrayList<NotificationFilter> getFilters() {
        return filters;
    }

    /**
     * Uses the same replace-all rule as setActions, keeping filters and filterMap in step.
     */
    private void setFilters(ArrayList<NotificationFilter> filters) {
        this.filters.clear();
        this.filterMap.clear();

        if (filters != null) {
            for (NotificationFilter filter : filters) {
                this.filters.add(filter);
                filterMap.put(filter.getType(), filter);
            }
        }
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Returns false without parsing the notification when the rule is invalid or inactive.
     */
    public boolean matches(Notification notification, int id, String tag, String packageName) {
        if (!isValid() || !isActive()) {
            return false;
        }
        NotificationData notificationData = parseNotification(notification, packageName, id, tag);
        return matchesFilters(notificationData);
    }

    /**
     * The notification changes only when the rule is valid, active and every filter matches.
     */
    public void apply(Notification notification, int id, String tag, String packageName) {
        if (!isValid() || !isActive()) {
            return;
        }

        NotificationData notificationData = parseNotification(notification, packageName, id, tag);
        if (matchesFilters(notificationData)){
            applyActions(notification);
        }
    }

    /**
     * A valid rule has a non-empty name, at least one enabled filter and at least one active
     * action. For example, a rule whose only action is inactive is invalid even if its filters
     * would match.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(name) ||
                filters.isEmpty() ||
                actions.isEmpty()) {
            return false;
        }

        boolean enabledFilterFound = false;
        for (NotificationFilter filter : filters) {
            if (filter.isEnabled()) {
                enabledFilterFound = true;
                break;
            }
        }

        if (!enabledFilterFound) {
            return false;
        }

        for (NotificationAction action : actions) {
            if (action.isActive()) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty string means serialization failed, since toJson returns null in that case.
     */
    public String toJsonString() {
        JSONObject json = toJson();
        if (json == null) {
            return "";
        }

        return json.toString();
    }

    /**
     * Errors in the string itself are logged here. Errors in its structure are logged inside
     * fromJson, which returns null.
     */
    public static NotificationRule fromJsonString(String str) {
        NotificationRule rule = null;

        try {
            JSONObject json = new JSONObject(str);
            rule = NotificationRule.fromJson(json);
        } catch (Throwable e) {
            Logger log = new Logger("XNotifications");
            log.logException("Failed parsing NotificationRule object from Json string: " + str, e);
        }

        return rule;
    }

    /**
     * Builds a short summary of the rule's actions. Hide visibility returns "Hide" at once, Show
     * visibility adds nothing, and ShowOnceBetweenBoots adds its description. Each other action
     * joins the text only when active; for example, with Show visibility and only the alert action
     * active, the result is the alert's description alone. Blink adds its LED mode rather than a
     * describe() text. The getters may add default actions to the rule.
     */
    public String describe(Context context) {
        if (getVisibilityAction().getVisibility() == VisibilityMode.Hide) {
            return "Hide";
        }
        StringBuilder description = new StringBuilder();

        if (getVisibilityAction().getVisibility() != VisibilityMode.Show) {
            description.append(getVisibilityAction().describe());
        }

        if (getIconVisibilityAction().isActive()) {
            // The separator is added only after earlier text exists, so the summary never starts
            // with ", ".
            description.append(description.length() == 0 ? "" : ", ").append(getIconVisibilityAction().describe());
        }

        if (getTickerVisibilityAction().isActive()) {
            description.append(description.length() == 0 ? "" : ", ").append(getTickerVisibilityAction().describe());
        }

        if (getTitleVisibilityAction().isActive()) {
            description.append(description.length() == 0 ? "" : ", ").append(getTitleVisibilityAction().describe());
        }

        if (getContentVisibilityAction().isActive()) {
            description.append(description.length() == 0 ? "" : ", ").append(getContentVisibilityAction().describe());
        }

        if (getAlertAction().isActive()) {
            description.append(description.length() == 0 ? "" : ", ").append(getAlertAction().describe());
        }

        if (getPersistencyAction().isActive()) {
            description.append(description.length() == 0 ? "" : ", ").append(getPersistencyAction().describe());
        }

        if (getBlinkAction().isActive()) {
            description.append(description.length() == 0 ? "" : ", ").append(getBlinkAction().getLedMode());
        }

        return description.toString();
    }
}
