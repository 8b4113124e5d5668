package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class ArrayOfAdapterFrameworkData {

    private final List<AdapterFrameworkData> adapterFrameworkData = new ArrayList<>();
}
