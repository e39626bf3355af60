/*
 * Holds one row of an event detail list: a ContentType tag plus at most one payload. Each payload
 * constructor sets the matching type and leaves the other payloads null. The ContentType
 * constructor makes a row with no payload. Readers should switch on cType to know which field is
 * filled.
 */
package com.teldelor.demo.models.contents;

import com.teldelor.demo.R;
import com.teldelor.demo.models.Person;
import com.teldelor.demo.models.Session;
import com.teldelor.demo.models.Speaker;
import com.teldelor.demo.models.Sponsor;

import java.util.List;

public class EventContentModel {
    final public ContentType cType;
    final public Session event;
    final public Speaker speaker;
    final public Person moderator;
    final public List<Sponsor> sponsors;

    /**
     * All payload fields stay null, which suits types such as HeaderInfo that carry only a title.
     */
    public EventContentModel(ContentType cType) {
        this.cType = cType;
        this.event = null;
        this.speaker = null;
        this.moderator = null;
        this.sponsors = null;
    }

    public EventContentModel(Session event) {
        this.event = event;
        cType = ContentType.Info;
        this.speaker = null;
        this.moderator = null;
        this.sponsors = null;
    }

    public EventContentModel(Speaker speaker) {
        this.speaker = speaker;
        cType = ContentType.Speaker;
        this.event = null;
        this.moderator = null;
        this.sponsors = null;
    }

    public EventContentModel(Person moderator) {
        this.moderator = moderator;
        cType = ContentType.Moderator;
        this.event = null;
        this.speaker = null;
        this.sponsors = null;
    }

    public EventContentModel(List<Sponsor> sponsors) {
        this.sponsors = sponsors;
        cType = ContentType.Sponsor;
        this.event = null;
        this.speaker = null;
        this.moderator = null;
    }

    /**
     * The four Header constants carry a string resource id for their section title. Info, Speaker,
     * Moderator and Sponsor use the no-argument constructor, so getTitleId returns 0 for them.
     */
    public enum ContentType {
        HeaderInfo(R.string.info),
        HeaderSpeakers(R.string.info_speakers),
        HeaderModerators(R.string.info_moderators),
        HeaderSponsors(R.string.info_sponsors),
        Info,
        Speaker,
        Moderator,
        Sponsor;

        int titleId;

        ContentType(int titleId) {
            this.titleId = titleId;
        }

        ContentType() {
            this.titleId = 0;
        }

        public int getTitleId() {
            return titleId;
        }
    }
}
