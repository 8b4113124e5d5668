package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.devops.pitocpimigration.dto.ChannelMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * The main integration process of an iFlow as a graph: the sender adapter, the steps after the
 * start, and one branch per receiver and interface with its steps and receiver adapter.
 */
@Getter
@Setter
public class MainProcessConversionResult {

    private Adapter senderAdapter;

    /**
     * The collections are final and created here, so callers fill them through the getter; Lombok
     * makes no setters for final fields.
     */
    private final List<Step> senderSteps = new ArrayList<>();

    private final List<ReceiverBranch> receiverBranches = new ArrayList<>();

    private boolean synchronous;

    private boolean hasInboundConversion;

    /**
     * Insertion order is kept, so properties come out in the order they were added.
     */
    private final Map<String, String> iflowExternalProperties = new LinkedHashMap<>();

    /**
     * A set, so a script collection used by several steps is listed once, in first-use order.
     */
    private final Set<String> linkedScriptCollectionNames = new LinkedHashSet<>();

    private final List<ChannelMapping> channelsMapping = new ArrayList<>();

    /**
     * A Cloud Integration adapter: a message flow of the iFlow with its properties.
     */
    @Getter
    @AllArgsConstructor
    public static class Adapter {

        private final AdapterType adapterType;

        private final CommunicationChannelDirection direction;

        private final String piChannel;

        private final Map<String, String> properties;
    }

    public enum StepType {
        MESSAGE_MAPPING,
        XSLT_MAPPING,
        SCRIPT
    }

    /**
     * A step of the process. A script is a file of the iFlow, or, when scriptCollection is set, a
     * script of that script collection.
     */
    @Getter
    @AllArgsConstructor
    public static class Step {

        /**
         * A null scriptCollection means the script is a file of the iFlow itself.
         */
        private final StepType type;

        private final String name;

        private final String resourceFileName;

        private final String scriptCollection;
    }

    /**
     * The receiver condition selects the receiver; each interface branch below it carries its own
     * condition.
     */
    @Getter
    @AllArgsConstructor
    public static class ReceiverBranch {

        private final String receiverName;

        private final String condition;

        private final List<InterfaceBranch> interfaceBranches;
    }

    /**
     * piReceiverInfo names the PI receiver and interface; the BPMN converter reports which iFlow
     * element serves it.
     */
    @Getter
    @AllArgsConstructor
    public static class InterfaceBranch {

        private final String piReceiverInfo;

        private final String interfaceName;

        private final String condition;

        private final List<Step> requestSteps;

        private final List<Step> responseSteps;

        private final Adapter receiverAdapter;
    }
}
