/*
 * Lists the screens and app events that analytics records, each with the string value that is
 * stored and sent for it. fromString maps a stored value back to its constant. toString returns
 * the value rather than the constant's name, so valueOf and name() do not round-trip with these
 * strings.
 */
package com.teldelor.demo.analytic;

import android.text.TextUtils;

public enum AnalyticPage {

    Unknown(""),

    Exhibitor("exhibitor"),
    ExhibitorsList("exhibitors list"),
    MyExhibitorsList("my exhibitors list"),

    Visitor("visitor"),
    VisitorsList("visitors list"),
    MyVisitorsList("my visitors list"),

    Product("product"),
    ProductsList("products list"),
    FavouriteProductsList("favourite products list"),

    Speaker("speaker"),
    MySpeakersList("my speakers list"),
    SpeakersList("speakers list"),

    Message("message"),
    MessagesList("messages list"),
    WriteMessage("message write"),

    Event("event"),
    /**
     * The value is "title list", so fromString needs that exact string, not "events list", to
     * return EventsList.
     */
    EventsList("title list"),

    Schedule("schedule"),

    FloorPlan("floor plan"),
    HallPlan("hall plan"),

    ScannedExhibitorsList("scanned exhibitors list"),
    ScannedVisitorsList("scanned visitors list"),

    BarCodeScanner("barcode scanner"),

    ContactsList("contacts list"),

    AboutExpo("about expo"),

    TravelInfo("travel info"),

    Profile("profile"),

    LogOut("logout"),

    MessagesImportantList("messages important list"),
    MessagesInboxList("messages inbox list"),
    MessagesSentList("messages sent list"),

    FlorPlanExhibitorCategories("floorplan exhibitor categories"),
    FlorPlanExhibitorCountries("floorplan exhibitor countries"),
    ExhibitorCategoriesList("exhibitor categories list"),
    ProductCategoriesList("product categories list"),
    ExhibitorCountriesList("exhibitor countries list"),
    ProductCountriesList("product countries list"),

    EventTracksList("event tracks list"),

    MyBadge("my badge"),

    StartApplication("start app"),
    UserLoggedIn("user logged in"),
    UserLoggedOut("user logged out"),
    AppFinish("finish app"),

    AboutApp("about app"),
    FilterEventCategory("filter event category"),

    AtAGlance("at a glance"),
    WhyVisit("why visit"),
    WhyExhibit("why exhibit"),
    ContactCategory("contact category"),
    SpeakerInfo("speaker info"),
    ExhibitorInfo("exhibitor info"),
    GettingHere("getting here"),
    Parking("parking"),
    Accomodation("accomodation"),
    Leisure("leisure"),

    EventInfo("event info"),
    SpeakerEventsList("speaker title list"),
    EventSpeakersList("event speakers list"),

    ExhibitorProductsList("exhibitor products list"),


    //my schedule modes tabs
    AllEventsSchedule("all title schedule"),
    AllAppoinmentsSchedule("all appointments schedule"),
    MySchedule("my schedule"),
    //my schedule modes tabs end

    FilterExhibitorCategory("filter exhibitor category"),
    /**
     * The two country filter values end in "countryname", and fromString only matches that exact
     * text.
     */
    FilterExhibitorCountry("filter exhibitor countryname"),
    FilterProductCategory("filter product category"),
    FilterProductCountry("filter product countryname"),

    Chat("chat"),

    ProductsTeamMemberList("teammember products list"),

    DocumentFactSheets("document fact sheets list"),
    DocumentVideos("document videos list"),

    CTLiveContentPage("ctlive info page"),

    Custom("custom block");


    /**
     * Wire string for the page, set once in the constructor.
     */
    private String value;

    AnalyticPage(String str) {
        value = str;
    }

    /**
     * Searches all constants in declaration order and returns the first whose value equals s
     * exactly, case included. Null, empty or unmatched input yields Unknown. For example,
     * "products list" gives ProductsList, while "Products List" gives Unknown.
     */
    public static AnalyticPage fromString(String s) {
        if (!TextUtils.isEmpty(s))
            for (AnalyticPage analyticPage : AnalyticPage.values())
                if (analyticPage.getValue().equals(s))
                    return analyticPage;
        return AnalyticPage.Unknown;
    }


    public String getValue() {
        return value;
    }

    /**
     * String concatenation and logging therefore print the wire value, for example "floor plan"
     * for FloorPlan.
     */
    @Override
    public String toString() {
        return value;
    }
}
