/*
 * Holds one day's programme list and its week label; each programme is a Detail with start time,
 * end time and name, all stored as strings. Because EPGs compare on date alone, a set or map of
 * EPGs keeps one entry per day. Details compare on all three fields, so duplicate programmes can
 * be detected. Detail is an inner, non-static class, so it must be created through an enclosing
 * EPG, as in epg.new Detail().
 */
package com.ly.sbtvd.D203player.Model;

import java.util.List;
import java.util.Objects;

/**
 * 一天的节目单。Two EPGs are equal when their dates are equal, so entries group by day.
 */
public class EPG {
    private String date;
    private String week;
    private List<Detail> detailList;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public List<Detail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<Detail> detailList) {
        this.detailList = detailList;
    }

    @Override
    public boolean equals(Object o) {
        // Uses Objects.equals, so two EPGs whose dates are both null are equal; hashCode follows
        // the same rule by hashing only the date, and a null date hashes to 0.
        return o instanceof EPG && Objects.equals(date, ((EPG) o).date);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(date);
    }

    /**
     * 一个节目，equal by start, end and name
     */
    public class Detail {
        private String startTime;
        private String endTime;
        private String name;

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Detail)) return false;
            Detail d = (Detail) o;
            return Objects.equals(startTime, d.startTime) && Objects.equals(endTime, d.endTime)
                    && Objects.equals(name, d.name);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the three fields that equals compares, so equal Details always share
            // a hash.
            return Objects.hash(startTime, endTime, name);
        }
    }
}
