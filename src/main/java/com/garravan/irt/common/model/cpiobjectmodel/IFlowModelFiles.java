package com.garravan.irt.common.model.cpiobjectmodel;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * bpmnModel is null as well when the bundle has no .iflw entry.
 */
@Getter
@AllArgsConstructor
public class IFlowModelFiles {

    // Content of the .iflw BPMN file.
    private final byte[] bpmnModel;

    // Content of metainfo.prop, null when the bundle has none.
    private final String metainfoContent;
}
