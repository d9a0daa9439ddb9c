;; Exercises a Store whose accessor multiplies by ten, held at position 2. It covers reading and
;; moving the position, experimenting with a functor of positions, the Comonad operations and the
;; three lens laws. It also pins down how often the accessor runs, and it runs wfix over a Store.
(ns hyperfiddle.ct.store-test
  (:refer-clojure :exclude [peek extend])
  (:require [hyperfiddle.ct.store :as s :refer [store runStore pos peek peeks seek seeks experiment]]
            [hyperfiddle.ct.comonad :refer [extract duplicate extend wfix]]
            [hyperfiddle.ct.functor :refer [fmap]]
            [hyperfiddle.ct.identity :refer [->Identity]]
            [hyperfiddle.rcf :refer [tests]]))

(tests
  (let [w (store #(* 10 %) 2)]
    "reading and moving"
    (let [[f s] (runStore w)] [(f 1) s]) := [10 2]
    (pos w) := 2
    (peek 5 w) := 50
    ((peek 5) w) := 50
    (peeks inc w) := 30
    (pos (seek 7 w)) := 7
    (extract ((seek 7) w)) := 70
    (extract (seeks inc w)) := 30
    ;; experiment reads each position the function returns, so [2 3] becomes [20 30].
    (experiment (fn [s] [s (inc s)]) w) := [20 30]
    (experiment ->Identity w) := (->Identity 20)

    "Comonad"
    (extract (fmap inc w)) := 21
    (extract (extract (duplicate w))) := 20
    (extract (extend (fn [w'] (peeks dec w')) w)) := 10

    "lens laws"
    (s/get-put-law w) := true
    (s/put-get-law 9 w) := true
    (s/put-put-law 1 2 w) := true)

  "extract calls the accessor once per Store; a moved Store starts afresh"
  ;; The second extract does not call the accessor again, so the counter stays at 1. seek builds a
  ;; new Store, and that Store's first extract adds a call.
  (let [calls (atom 0)
        w (store (fn [s] (swap! calls inc) s) 1)]
    [(extract w) (extract w) @calls] := [1 1 1]
    [(extract (seek 3 w)) @calls] := [3 2])

  "wfix: factorial, each position reading the one before"
  ;; Each position holds a function of the whole Store, and wfix feeds the Store back to it.
  ;; Position 5 gives 5*4*3*2*1*1 = 120.
  (wfix (store (fn [n] (fn [w] (if (zero? n) 1 (* n (peek (dec n) w))))) 5)) := 120

  "the accessor must be a function"
  (try (store 1 0) (catch AssertionError _ :pre)) := :pre)
