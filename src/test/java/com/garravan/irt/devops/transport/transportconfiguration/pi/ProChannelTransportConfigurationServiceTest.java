/*
 * Unit test, with no Spring context, of how buildTransportConfigurationData gives each channel
 * parameter a value per system of a two-system landscape, "dev" (order 0) and "qa" (order 1).
 * Every source value is the parameter name plus "-dev", and a previously saved configuration holds
 * a qa value only for "url". The results are read from each parameter's landscape-item-id-to-value
 * map. Parameters with no target value are collected in an error list.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The value of each channel parameter per system of a landscape: the source's own, the one saved
 * for a target before, the source's when the parameter inherits it, and none (reported) when a
 * target has no value, unless the target keeps its own.
 */
class ProChannelTransportConfigurationServiceTest {

    /**
     * Every collaborator is null; the test calls only the method that builds parameter data from
     * the arguments it is given.
     */
    private final ProChannelTransportConfigurationService service =
        new ProChannelTransportConfigurationService(null, null, null, null, null, null, null, null, null, true, null, null);

    /**
     * The first call uses the landscape's defaults; the second turns on inherit-from-source for
     * existing objects and builds again.
     */
    @Test
    void takesTheSourceValueTheSavedValueOrReportsAMissingOne() {
        Landscape landscape = landscape();
        ProChannelTransportConfigurationData saved = new ProChannelTransportConfigurationData();
        saved.getAdapterSpecificAttributeParameters().add(savedParameter("url", "https://qa.example"));
        List<TransportConfigurationValidationError> errors = new ArrayList<>();

        ProChannelTransportConfigurationData data = (ProChannelTransportConfigurationData) service.buildTransportConfigurationData(
            landscape, List.of(source("url", false), source("timeout", false), source("pwd", true)), null, null, saved, null,
            channel(), errors, null, false);

        // url takes its saved qa value. timeout and pwd get null for qa, but pwd keeps its
        // target's value. mapOf is used where a null value appears, because Map.of rejects nulls.
        assertThat(data.getAdapterSpecificAttributeParameters()).extracting(TransportConfigurationParameterData::getLandscapeItemIdToValue).containsExactly(
            Map.of("dev", "url-dev", "qa", "https://qa.example"),
            mapOf("dev", "timeout-dev", "qa", null),
            mapOf("dev", "pwd-dev", "qa", null)
        );
        // Only timeout is reported; pwd has no qa value either, but it was built with
        // keepsTargetValue true, so the missing value is not reported.
        assertThat(errors).extracting(TransportConfigurationValidationError::getParameterName).containsExactly("timeout");

        // With inherit-from-source on, timeout's qa value becomes the source's "timeout-dev",
        // while url still takes the saved qa value over the source. The error list is reused and
        // not checked again.
        landscape.getDeserializedAdditionalData().setUseInheritFromSourceByDefaultForExistingObjects(true);
        data = (ProChannelTransportConfigurationData) service.buildTransportConfigurationData(
            landscape, List.of(source("url", false), source("timeout", false)), null, null, saved, null, channel(), errors, null, false);
        assertThat(data.getAdapterSpecificAttributeParameters()).extracting(TransportConfigurationParameterData::getLandscapeItemIdToValue).containsExactly(
            Map.of("dev", "url-dev", "qa", "https://qa.example"),
            Map.of("dev", "timeout-dev", "qa", "timeout-dev")
        );
    }

    /**
     * Two systems, dev then qa, so dev is the source and qa is the only target.
     */
    private static Landscape landscape() {
        Landscape landscape = new Landscape();
        landscape.setLandscapeItems(List.of(item("dev", 0), item("qa", 1)));
        return landscape;
    }

    private static LandscapeItem item(String id, int orderNum) {
        LandscapeItem item = new LandscapeItem();
        item.setId(id);
        item.setSystemDescription(id.toUpperCase());
        item.setOrderNum(orderNum);
        return item;
    }

    /**
     * The source value is the name plus "-dev", e.g. "url" gives "url-dev". keepsTargetValue sets
     * the metadata's inheritFromTarget flag.
     */
    private static TransportConfigurationParameterMetadataAndValue source(String name, boolean keepsTargetValue) {
        ProChannelTransportConfigurationParameterMetadata metadata = new ProChannelTransportConfigurationParameterMetadata();
        metadata.setParameterName(name);
        metadata.setInheritFromTarget(keepsTargetValue);
        return new TransportConfigurationParameterMetadataAndValue(metadata, name + "-dev");
    }

    /**
     * The saved parameter reuses metadata built by source with inheritFromTarget false, and it
     * holds a value only for the qa system.
     */
    private static TransportConfigurationParameterData savedParameter(String name, String targetValue) {
        TransportConfigurationParameterData parameter = new TransportConfigurationParameterData();
        parameter.setTransportConfigurationParameterMetadata(source(name, false).getTransportConfigurationParameterMetadata());
        parameter.getLandscapeItemIdToValue().put("qa", targetValue);
        return parameter;
    }

    /**
     * Only the channel's name is set, and no other field.
     */
    private static TrackedObject channel() {
        TrackedObject channel = new TrackedObject();
        channel.setName("OrdersSender");
        return channel;
    }

    /**
     * Keeps insertion order and accepts null values, so it can express an expected "qa" entry that
     * is null, which Map.of cannot.
     */
    private static Map<String, String> mapOf(String firstKey, String firstValue, String secondKey, String secondValue) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put(firstKey, firstValue);
        map.put(secondKey, secondValue);
        return map;
    }
}
