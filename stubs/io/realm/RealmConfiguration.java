/* Stand-in for Realm's configuration (see Realm.java): only the name picks the in-memory store. */
package io.realm;

public class RealmConfiguration {
    final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** The store lives in memory only, so there is no schema to migrate. */
        public Builder schemaVersion(long version) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
