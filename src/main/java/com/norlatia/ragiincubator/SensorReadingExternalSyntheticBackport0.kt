package com.norlatia.ragiincubator
