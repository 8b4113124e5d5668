/*
 * Holds an iFlow bundle whose main model is the .iflw entry, together with sender metadata and
 * connectivity settings that callers fill in. One factory copies the bundle of a source iFlow and
 * records its senders as the initial metadata. getIFlowModelFiles reads the BPMN model and
 * metainfo.prop out of the zip in a single pass.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.CpiIntegrationObjectData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class IFlowModel extends CpiObjectModel {

    /**
     * Starts empty; callers fill or replace it.
     */
    private List<SenderMetadata> senderMetadataList = new ArrayList<>();

    // Sender metadata parsed from the source iFlow before it is rewritten into a test iFlow.
    private List<SenderMetadata> initialSenderMetadataList = new ArrayList<>();

    private String locationId;

    private String cloudConnectorUrl;

    private boolean onPremise;

    private IFlowModel(String technicalName, byte[] bundledModel) {
        super(technicalName, bundledModel);
    }

    public static IFlowModel create(String technicalName, byte[] bundledModel) {
        return new IFlowModel(technicalName, bundledModel);
    }

    /**
     * A copy of the source iFlow's bundle that remembers the senders found in the source, both
     * the standard and the not standard component types.
     */
    public static IFlowModel create(
        CpiIntegrationObjectData sourceIFlowData,
        List<SenderMetadata> standardComponentTypeInitialSenderMetadataList,
        List<SenderMetadata> notStandardComponentTypeInitialSenderMetadataList
    ) {
        // The source's byte array is passed on by reference, not copied; base class edits assign a
        // new array, so they do not reach the source model.
        IFlowModel iFlowModel = new IFlowModel(sourceIFlowData.getTechnicalName(), sourceIFlowData.getArtifactModel().getBundledModel());
        // Standard component type senders are added first and the other senders after them, each
        // in the order given.
        iFlowModel.getInitialSenderMetadataList().addAll(standardComponentTypeInitialSenderMetadataList);
        iFlowModel.getInitialSenderMetadataList().addAll(notStandardComponentTypeInitialSenderMetadataList);
        return iFlowModel;
    }

    @Override
    protected boolean isModelFile(String entryName) {
        return entryName.endsWith(".iflw");
    }

    @JsonIgnore
    public IFlowModelFiles getIFlowModelFiles() {
        Map<String, byte[]> files = readEntries(name -> name.endsWith(".iflw") || name.endsWith(METAINFO_FILE_NAME));
        byte[] bpmnModel = null;
        String metainfoContent = null;
        // If several entries match, the last one in name order wins, because each match overwrites
        // the previous value.
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            if (file.getKey().endsWith(".iflw")) {
                bpmnModel = file.getValue();
            } else {
                metainfoContent = new String(file.getValue(), StandardCharsets.UTF_8);
            }
        }
        // bpmnModel is null when the bundle has no .iflw entry.
        return new IFlowModelFiles(bpmnModel, metainfoContent);
    }
}
