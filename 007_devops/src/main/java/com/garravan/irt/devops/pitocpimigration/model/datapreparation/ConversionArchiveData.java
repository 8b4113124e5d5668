package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

public class ConversionArchiveData {
}
