/* Stand-in for the audience-measurement SDK's content description of what is playing. */
package com.renvolia.bauernielsen;

import java.util.Date;

public class ContentMetadata {

    public enum StationType {
        OD, OTA1
    }

    public String assetId;
    public String program;
    public String title;
    public Date airDate;
    public boolean fullEpisode;
    public int lengthSecs;
    public StationType stationType;
    public String stationId;
    public String subBrand;

    @Override
    public String toString() {
        return "ContentMetadata(" + stationType + ", " + assetId + ", " + program + ", " + title + ", " + stationId + ", " + subBrand + ")";
    }

    public static class Builder {

        private final ContentMetadata metadata = new ContentMetadata();

        public Builder setAssetId(String assetId) {
            metadata.assetId = assetId;
            return this;
        }

        public Builder setProgram(String program) {
            metadata.program = program;
            return this;
        }

        public Builder setTitle(String title) {
            metadata.title = title;
            return this;
        }

        public Builder setAirDate(Date airDate) {
            metadata.airDate = airDate;
            return this;
        }

        public Builder setIsfullepisode(boolean fullEpisode) {
            metadata.fullEpisode = fullEpisode;
            return this;
        }

        public Builder setLength(int lengthSecs) {
            metadata.lengthSecs = lengthSecs;
            return this;
        }

        public Builder setStationType(StationType stationType) {
            metadata.stationType = stationType;
            return this;
        }

        public Builder setStationId(String stationId) {
            metadata.stationId = stationId;
            return this;
        }

        public Builder setSubBrand(String subBrand) {
            metadata.subBrand = subBrand;
            return this;
        }

        public ContentMetadata build() {
            return metadata;
        }
    }
}
