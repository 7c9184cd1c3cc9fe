package com.talvator.onboardspeedo;
