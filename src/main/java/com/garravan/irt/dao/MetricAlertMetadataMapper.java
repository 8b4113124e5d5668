package com.garravan.irt.dao;

import com.fasterxml.jackson.databind.type.TypeFactory;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.dao.typehandler.JsonConfigurationTypeHandler;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MetricAlertMetadataMapper {

    int deleteByAlertIds(List<String> alertIds);

    int insert(MetricAlertMetadata metricAlertMetadata);

    MetricAlertMetadata getByAlertId(String alertId);

    /**
     * The metric values of an alert as one JSON array. A list type cannot be registered by its
     * class, so the statements of this mapper name the handler; it stays out of the scanned
     * type handler package for the same reason.
     */
    class MetricsTypeHandler extends JsonConfigurationTypeHandler<List<MetricAlertMetadata.MetricDto>> {

        /**
         * MyBatis creates type handlers by reflection, so this public no-argument constructor must
         * stay.
         */
        public MetricsTypeHandler() {
            // The element type must be built explicitly; from the erased List type alone Jackson
            // would read elements back as maps.
            super(TypeFactory.defaultInstance().constructCollectionType(List.class, MetricAlertMetadata.MetricDto.class));
        }
    }
}
