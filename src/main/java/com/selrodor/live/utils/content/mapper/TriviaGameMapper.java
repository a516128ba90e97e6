/*
 * Picks the trivia games out of the services, so ServiceMapper can map each of their trigger
 * symbols to its trivia game.
 */
package com.selrodor.live.utils.content.mapper;

import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.trivia.TriviaGame;

import java.util.List;

public final class TriviaGameMapper extends ServiceMapper<TriviaGame> {
    @Override
    protected List<TriviaGame> select(CUEServices services) {
        return services.getTriviaGames();
    }
}
