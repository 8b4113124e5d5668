package com.garravan.irt.devops.pitocpimigration;

public class PipelineAllProfileService {
}
