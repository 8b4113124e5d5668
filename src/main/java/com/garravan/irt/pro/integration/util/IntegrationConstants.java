package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.model.IntegrationObject;

public final class IntegrationConstants {

    /**
     * Not instantiable; these classes only hold constants.
     */
    private IntegrationConstants() {
    }

    /**
     * Every user receives the same instances, so they must not be modified in place.
     */
    public static final class ProTestingConstants {

        /**
         * The XI sender channel of the program's helper component through which test messages
         * enter the central adapter engine.
         */
        public static final CommunicationChannelID DEFAULT_XI_CHANNEL = CommunicationChannelID.builder()
            .componentID("TEST_MigrationHelper")
            .channelID("TEST_MigrationHelperSender")
            .build();

        /**
         * Used for test objects without a test configuration of their own: all settings at their
         * defaults.
         */
        public static final IntegrationObject.TestConfiguration DEFAULT_PRO_TEST_CONFIGURATION = new IntegrationObject.TestConfiguration();

        private ProTestingConstants() {
        }
    }
}
