package com.dravanex.taste.mvp.presenter
